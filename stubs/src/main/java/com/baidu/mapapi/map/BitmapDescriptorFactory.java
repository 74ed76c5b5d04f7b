// Stand-in for the Baidu map SDK's BitmapDescriptorFactory: makes the plain icon descriptors.
package com.baidu.mapapi.map;

public final class BitmapDescriptorFactory {
	public static BitmapDescriptor fromResource(int resId) {
		return new BitmapDescriptor(resId);
	}
}
