// Stand-in for the Amap 3D map SDK's BitmapDescriptorFactory: makes the plain icon descriptors.
package com.amap.api.maps.model;

public final class BitmapDescriptorFactory {
	public static BitmapDescriptor fromResource(int resId) {
		return new BitmapDescriptor("resource:" + resId);
	}

	public static BitmapDescriptor defaultMarker(float hue) {
		return new BitmapDescriptor("defaultMarker:" + hue);
	}
}
