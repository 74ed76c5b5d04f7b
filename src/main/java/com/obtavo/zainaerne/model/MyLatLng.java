package com.obtavo.zainaerne.model;

/** A coordinate pair in degrees; coordType is "wgs84", "gcj02" or "bd09ll". */
public class MyLatLng {
	public double latitude;
	public double longitude;
	public String coordType = "wgs84";

	public MyLatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
