/*
 * Collects each GPS fix pushed by Gps as a GeoPoint in arrival order; pop removes the newest point
 * and returns null when empty. The lock is static, so all Track instances share it.
 */
package com.raldalor.apps.geemeter;

import java.util.ArrayList;

public class Track implements GpsListener {
	private static final Object mutex = new Object();
	private ArrayList<GeoPoint> points;
	
	public Track() {
		points = new ArrayList<GeoPoint>();
	}
	
	public void push(long time, float speed, double latitude, double longitude, double altitude) {
		GeoPoint pt = new GeoPoint();
		pt.time = time;
		pt.speed = speed;
		pt.latitude = latitude;
		pt.longitude = longitude;
		pt.altitude = altitude;
		synchronized (mutex) {
			points.add(pt);
		}
	}

	public GeoPoint pop() {
		GeoPoint pt = null;
		synchronized (mutex) {
			if (!points.isEmpty()) {
				pt = points.remove(points.size() - 1);
			}
		}
		return pt;
	}
	
	public void clear() {
		synchronized (mutex) {
			points.clear();
		}
	}
}
