// Stand-in for the Amap 3D map SDK's LatLngBounds: the south-west and north-east corners; the Builder computes them from the points included.
package com.amap.api.maps.model;

public final class LatLngBounds {
	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public static Builder builder() {
		return new Builder();
	}

	public static final class Builder {
		private double south = Double.POSITIVE_INFINITY, north = Double.NEGATIVE_INFINITY;
		private double west = Double.POSITIVE_INFINITY, east = Double.NEGATIVE_INFINITY;

		public Builder include(LatLng point) {
			if (point == null)
				return this;
			south = Math.min(south, point.latitude);
			north = Math.max(north, point.latitude);
			west = Math.min(west, point.longitude);
			east = Math.max(east, point.longitude);
			return this;
		}

		/** Null when no point was included, as in the SDK. */
		public LatLngBounds build() {
			if (Double.isInfinite(south))
				return null;
			return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
		}
	}
}
