/*
 * Extends the ad SDK's dislike dialog, giving it its layout and list id through the overridden
 * getters. onCreate lists the filter words' names. A click passes the matching FilterWord to the
 * registered callback and then dismisses the dialog.
 */
package com.obtavo.zainaerne.activity;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bytedance.sdk.openadsdk.FilterWord;
import com.bytedance.sdk.openadsdk.dislike.TTDislikeDialogAbstract;
import com.obtavo.zainaerne.R;

import java.util.ArrayList;
import java.util.List;

/** Pangle's custom dislike dialog: the ad's reasons as a list; a chosen one is reported and the dialog closes. */
public class DislikeDialog extends TTDislikeDialogAbstract {
	private static final String TAG = "DislikeDialog";

	public interface OnDislikeItemClick {
		void onItemClick(FilterWord filterWord);
	}

	/**
	 * List positions map one-to-one onto this list, so a clicked position indexes straight back
	 * into it.
	 */
	private final List<FilterWord> words;
	private OnDislikeItemClick onDislikeItemClick;

	public DislikeDialog(Context context, List<FilterWord> words) {
		super(context);
		this.words = words;
	}

	public void setOnDislikeItemClick(OnDislikeItemClick l) {
		onDislikeItemClick = l;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		List<String> names = new ArrayList<>();
		// An empty list shows an empty dialog; names keep the order of words.
		for (FilterWord w : words)
			names.add(w.getName());
		ListView list = (ListView) findViewById(R.id.ui_dislike_list);
		list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.i(TAG, "dislike " + words.get(position).getName());
				if (onDislikeItemClick != null)
					onDislikeItemClick.onItemClick(words.get(position));
				// The dialog is dismissed even when no callback was set.
				dismiss();
			}
		});
	}

	@Override
	public int getLayoutId() {
		return R.layout.ui_dislike;
	}

	@Override
	public int[] getTTDislikeListViewIds() {
		// The same id that onCreate looks up for the list.
		return new int[] {R.id.ui_dislike_list};
	}

	@Override
	public ViewGroup.LayoutParams getLayoutParams() {
		return null;
	}
}
