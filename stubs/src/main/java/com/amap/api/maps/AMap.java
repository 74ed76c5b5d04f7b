// Stand-in for the Amap 3D map SDK's AMap: keeps the camera, markers, polylines, map type and the open info window
// (whose view is shown inside the MapView) and calls the listeners the app sets. Nothing is rendered.
package com.amap.api.maps;

import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {
	private static final String TAG = "AMap";
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	private static final float MIN_ZOOM = 3, MAX_ZOOM = 20;

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng latLng);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private final MapView view;
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private CameraPosition camera = new CameraPosition(new LatLng(39.908692, 116.397477), 10);
	private int mapType = MAP_TYPE_NORMAL;
	private boolean myLocationEnabled;
	private OnMarkerClickListener markerClickListener;
	private OnInfoWindowClickListener infoWindowClickListener;
	private InfoWindowAdapter infoWindowAdapter;
	private Marker infoWindowMarker;

	AMap(MapView view) {
		this.view = view;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public int getMapType() {
		return mapType;
	}

	public void moveCamera(CameraUpdate update) {
		if (update == null || (update.target == null && update.bounds == null)) {
			Log.i(TAG, "camera update without target or bounds ignored");
			return;
		}
		if (update.bounds == null) {
			camera = new CameraPosition(update.target, clamp(update.zoom));
			return;
		}
		LatLng sw = update.bounds.southwest, ne = update.bounds.northeast;
		DisplayMetrics dm = view.getResources().getDisplayMetrics();
		int w = view.getWidth() > 0 ? view.getWidth() : dm.widthPixels;
		int h = view.getHeight() > 0 ? view.getHeight() : dm.heightPixels;
		double lngSpan = Math.max(ne.longitude - sw.longitude, 1e-9) / 360;
		double latSpan = Math.max(mercator(ne.latitude) - mercator(sw.latitude), 1e-9) / (2 * Math.PI);
		double zoom = Math.min(log2(Math.max(w - 2 * update.padding, 1) / 256.0 / lngSpan),
				log2(Math.max(h - 2 * update.padding, 1) / 256.0 / latSpan));
		camera = new CameraPosition(new LatLng((sw.latitude + ne.latitude) / 2,
				(sw.longitude + ne.longitude) / 2), clamp((float) zoom));
	}

	public void animateCamera(CameraUpdate update) {
		// Moves the camera at once, with no animation and no frames in between; the SDK's
		// animateCamera moves the camera there over time.
		moveCamera(update);
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline line = new Polyline(options);
		polylines.add(line);
		return line;
	}

	public void clear() {
		view.setInfoWindowView(null);
		infoWindowMarker = null;
		markers.clear();
		polylines.clear();
	}

	/** The markers on the map (a copy). */
	public List<Marker> getMapScreenMarkers() {
		// Gives every marker added and not yet removed, wherever it lies; the SDK's method gives
		// only the markers inside the visible part of the map.
		return new ArrayList<Marker>(markers);
	}

	/** For tests: the polylines on the map (a copy). */
	public List<Polyline> getPolylines() {
		return new ArrayList<Polyline>(polylines);
	}

	/** For tests: the marker whose info window is open, or null. */
	public Marker getInfoWindowMarker() {
		return infoWindowMarker;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	/** For tests: a tap on a marker; as the SDK does, its info window opens unless the listener returns true. */
	public boolean performMarkerClick(Marker marker) {
		if (markerClickListener != null && markerClickListener.onMarkerClick(marker))
			return true;
		marker.showInfoWindow();
		return false;
	}

	/** Called by Marker.showInfoWindow(). */
	public void showInfoWindow(final Marker marker) {
		if (!markers.contains(marker))
			return;
		View window = null;
		if (infoWindowAdapter != null) {
			window = infoWindowAdapter.getInfoWindow(marker);
			if (window == null)
				window = infoWindowAdapter.getInfoContents(marker);
		}
		if (window == null) {
			TextView text = new TextView(view.getContext());
			text.setText(marker.getTitle() + "\n" + marker.getSnippet());
			window = text;
		}
		window.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (infoWindowClickListener != null)
					infoWindowClickListener.onInfoWindowClick(marker);
			}
		});
		infoWindowMarker = marker;
		view.setInfoWindowView(window);
	}

	/** Called by Marker.hideInfoWindow() and Marker.remove(). */
	public void hideInfoWindow(Marker marker) {
		if (infoWindowMarker != marker)
			return;
		infoWindowMarker = null;
		view.setInfoWindowView(null);
	}

	/** Called by Marker.remove(). */
	public void removeMarker(Marker marker) {
		hideInfoWindow(marker);
		markers.remove(marker);
	}

	private static float clamp(float zoom) {
		return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
	}

	private static double mercator(double lat) {
		return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
	}

	private static double log2(double v) {
		return Math.log(v) / Math.log(2);
	}
}
