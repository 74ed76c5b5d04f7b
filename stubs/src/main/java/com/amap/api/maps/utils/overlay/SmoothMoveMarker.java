// Stand-in for the Amap 3D map SDK's SmoothMoveMarker: a marker that steps from point to point on the main looper,
// spreading the total duration evenly over the steps and reporting the distance left (metres) to the MoveListener.
package com.amap.api.maps.utils.overlay;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class SmoothMoveMarker {
	public interface MoveListener {
		void move(double distance);
	}

	private final AMap map;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<LatLng> points = new ArrayList<LatLng>();
	private BitmapDescriptor descriptor;
	private Marker marker;
	private MoveListener listener;
	private long totalDuration = 10000;
	private int index;
	private final Runnable step = new Runnable() {
		@Override
		public void run() {
			if (index >= points.size() - 1)
				return;
			index++;
			// The marker jumps straight to the next point, while the SDK's marker glides along
			// each segment.
			marker.setPosition(points.get(index));
			report();
			if (index < points.size() - 1)
				handler.postDelayed(this, stepMillis());
		}
	};

	public SmoothMoveMarker(AMap map) {
		this.map = map;
	}

	public void setDescriptor(BitmapDescriptor descriptor) {
		this.descriptor = descriptor;
		if (marker != null)
			marker.setIcon(descriptor);
	}

	public void setPoints(List<LatLng> list) {
		handler.removeCallbacks(step);
		points.clear();
		if (list != null)
			points.addAll(list);
		resetIndex();
	}

	public void resetIndex() {
		index = 0;
		if (points.isEmpty())
			return;
		if (marker == null)
			marker = map.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).position(points.get(0)).icon(descriptor));
		else
			marker.setPosition(points.get(0));
	}

	/** In seconds, as the SDK takes it. */
	public void setTotalDuration(int seconds) {
		totalDuration = seconds * 1000L;
	}

	public void setMoveListener(MoveListener listener) {
		this.listener = listener;
	}

	public int getIndex() {
		return index;
	}

	public Marker getMarker() {
		return marker;
	}

	public void startSmoothMove() {
		handler.removeCallbacks(step);
		if (points.size() < 2)
			return;
		report();
		handler.postDelayed(step, stepMillis());
	}

	private long stepMillis() {
		return totalDuration / (points.size() - 1);
	}

	private void report() {
		if (listener == null)
			return;
		double left = 0;
		float[] d = new float[1];
		for (int i = index; i < points.size() - 1; i++) {
			LatLng a = points.get(i), b = points.get(i + 1);
			Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, d);
			left += d[0];
		}
		listener.move(left);
	}
}
