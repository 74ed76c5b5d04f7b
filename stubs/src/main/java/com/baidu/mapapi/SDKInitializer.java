// Stand-in for the Baidu map SDK's SDKInitializer: nothing to set up; logs the call.
package com.baidu.mapapi;

import android.content.Context;
import android.util.Log;

public class SDKInitializer {
	private static final String TAG = "SDKInitializer";

	public static void initialize(Context context) {
		Log.i(TAG, "initialize");
	}
}
