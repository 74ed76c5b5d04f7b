// Stand-in for the Baidu map SDK's MapView: a plain FrameLayout that owns one BaiduMap and shows the open InfoWindow's view inside it.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
	private BaiduMap map;
	private View infoWindow;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaiduMap getMap() {
		if (map == null)
			map = new BaiduMap(this);
		return map;
	}

	public void setZoomControlsPosition(Point point) {
	}

	public void setLogoPosition(LogoPosition position) {
	}

	/**
	 * The lifecycle calls do nothing here; the SDK's MapView pauses, resumes and frees its map
	 * rendering in them.
	 */
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	void setInfoWindowView(View view) {
		if (infoWindow != null)
			removeView(infoWindow);
		infoWindow = view;
		if (view == null)
			return;
		if (view.getParent() != null)
			((ViewGroup) view.getParent()).removeView(view);
		addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}
}
