// Stand-in for the Amap 3D map SDK's UiSettings: keeps the zoom controls' position.
package com.amap.api.maps;

public class UiSettings {
	private int zoomPosition;

	public void setZoomPosition(int position) {
		zoomPosition = position;
	}

	public int getZoomPosition() {
		return zoomPosition;
	}
}
