// Stand-in for the Baidu map SDK's CoordinateConverter: converts GPS (WGS-84) or COMMON (GCJ-02) points to BD-09
// with the standard formulas (the WGS-84 to GCJ-02 step is the Amap stand-in's).
package com.baidu.mapapi.utils;

import com.baidu.mapapi.model.LatLng;

public class CoordinateConverter {
	public enum CoordType { GPS, COMMON }

	private static final double X_PI = Math.PI * 3000.0 / 180.0;
	private CoordType from;
	private LatLng source;

	public CoordinateConverter from(CoordType type) {
		from = type;
		return this;
	}

	public CoordinateConverter coord(LatLng latLng) {
		source = latLng;
		return this;
	}

	public LatLng convert() {
		if (source == null || from == null)
			return null;
		double lat = source.latitude, lng = source.longitude;
		if (from == CoordType.GPS) {
			com.amap.api.maps.model.LatLng gcj = new com.amap.api.maps.CoordinateConverter(null)
					.from(com.amap.api.maps.CoordinateConverter.CoordType.GPS)
					.coord(new com.amap.api.maps.model.LatLng(lat, lng)).convert();
			lat = gcj.latitude;
			lng = gcj.longitude;
		}
		double z = Math.sqrt(lng * lng + lat * lat) + 0.00002 * Math.sin(lat * X_PI);
		double theta = Math.atan2(lat, lng) + 0.000003 * Math.cos(lng * X_PI);
		return new LatLng(z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065);
	}
}
