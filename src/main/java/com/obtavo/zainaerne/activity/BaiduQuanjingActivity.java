package com.obtavo.zainaerne.activity;

// This screen does not render the Baidu panorama (全景): it only shows the point it was given.

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.obtavo.zainaerne.R;

public class BaiduQuanjingActivity extends Activity {
	private static final String TAG = "BaiduQuanjingActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		double lat = getIntent().getDoubleExtra("latitude", 0);
		double lng = getIntent().getDoubleExtra("longitude", 0);
		Log.i(TAG, "onCreate " + lat + ", " + lng);
		setTitle(R.string.ui_quanjing_title);
		TextView text = new TextView(this);
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		text.setPadding(pad, pad, pad, pad);
		text.setText(getString(R.string.ui_quanjing_point, lat, lng));
		setContentView(text);
	}
}
