// Stand-in for the Amap 3D map SDK's BitmapDescriptor: names the icon (a drawable resource or a default marker's hue); no bitmap is made.
package com.amap.api.maps.model;

public final class BitmapDescriptor {
	private final String id;

	BitmapDescriptor(String id) {
		this.id = id;
	}

	/** "resource:<id>" or "defaultMarker:<hue>". */
	public String getId() {
		return id;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof BitmapDescriptor && ((BitmapDescriptor) o).id.equals(id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
}
