/*
 * Fills the left menu from the ui_leftmenu_items string array and maps each row position to an
 * action on MapShowActivity. Rows 0 to 2 swap the activity's content for the settings, help or
 * service screen. Row 3 compares the latest version known to LocApplication with the installed
 * version code and either asks to update or shows a toast. Clicks made while the host is some
 * other activity do nothing.
 */
package com.obtavo.zainaerne.activity;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.obtavo.zainaerne.R;
import com.obtavo.zainaerne.fragments.HowtoFragment;
import com.obtavo.zainaerne.fragments.ServiceFragment;

/** The left menu: 设置, 使用说明, 意见反馈, 版本更新 (only acts on the map screen). */
public class SampleListFragment extends ListFragment {
	private static final String TAG = "SampleListFragment";

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.ui_leftmenu_items)));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Log.i(TAG, "onListItemClick " + position);
		if (!(getActivity() instanceof MapShowActivity))
			return;
		MapShowActivity act = (MapShowActivity) getActivity();
		// Positions follow the order of the string array; a position past 3 matches no case and
		// has no effect.
		switch (position) {
		case 0:
			act.switchContent(new PreferenceListFragment(), "setting");
			break;
		case 1:
			act.switchContent(new HowtoFragment(), "howto");
			break;
		case 2:
			act.switchContent(ServiceFragment.newInstance(), "service");
			break;
		case 3:
			LocApplication myApp = (LocApplication) act.getApplication();
			// getVersionCode gives 0 when the package lookup fails, so any positive latest version
			// then counts as newer.
			if (myApp.getlatestversion() > Util.getVersionCode(act))
				act.askVerUpdate();
			else
				Toast.makeText(act, "当前已是最新版本", Toast.LENGTH_SHORT).show();
			break;
		}
	}
}
