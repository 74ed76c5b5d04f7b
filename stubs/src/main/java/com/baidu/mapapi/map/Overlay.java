// Stand-in for the Baidu map SDK's Overlay: something kept by its BaiduMap, with an extra-info Bundle.
package com.baidu.mapapi.map;

import android.os.Bundle;

public abstract class Overlay {
	private final BaiduMap map;
	private final Bundle extraInfo;

	Overlay(BaiduMap map, Bundle extraInfo) {
		this.map = map;
		this.extraInfo = extraInfo;
	}

	public Bundle getExtraInfo() {
		return extraInfo;
	}

	public void remove() {
		map.removeOverlay(this);
	}
}
