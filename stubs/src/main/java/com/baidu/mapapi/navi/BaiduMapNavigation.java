// Stand-in for the Baidu map SDK's BaiduMapNavigation: opens Baidu's web route page for the two points in a browser
// (an ACTION_VIEW intent); logs when no browser answers.
package com.baidu.mapapi.navi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.baidu.mapapi.model.LatLng;

public class BaiduMapNavigation {
	private static final String TAG = "BaiduMapNavigation";

	public static void openWebBaiduMapNavi(NaviParaOption para, Context context) {
		LatLng from = para.getStartPoint(), to = para.getEndPoint();
		String url = "http://api.map.baidu.com/direction?origin=" + from.latitude + "," + from.longitude
				+ "&destination=" + to.latitude + "," + to.longitude
				+ "&coord_type=bd09ll&mode=driving&output=html&src=" + context.getPackageName();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.i(TAG, "no browser for " + url);
		}
	}
}
