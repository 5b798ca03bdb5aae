/*
 * Keeps the latest GPS fix in static fields and forwards each fix to the registered listeners.
 * update writes the fields under the lock, then calls push on each listener outside it, in
 * registration order. getLastData copies the fields under the same lock, so the five values come
 * from one fix.
 */
package com.raldalor.apps.geemeter;

import java.util.ArrayList;

public class Gps {
	private static ArrayList<GpsListener> listeners = new ArrayList<GpsListener>();
	private static final Object mutex = new Object();
	
	public static boolean available = false;
	public static long time = 0;
	public static float speed = 0;
	public static double latitude = 0;
	public static double longitude = 0;
	public static double altitude = 0;
	
	public static void update(long time, float speed, double latitude, double longitude, double altitude) {
		synchronized ( mutex ) {
			Gps.time = time;
			Gps.speed = speed;
			Gps.latitude = latitude;
			Gps.longitude = longitude;
			Gps.altitude = altitude;
		}
		for (GpsListener listener : listeners) {
			listener.push(time, speed, latitude, longitude, altitude);
		}
	}
	
	public GeoPoint getLastData() {
		GeoPoint pt = new GeoPoint();
		synchronized (mutex) {
			pt.time = Gps.time;
			pt.speed = Gps.speed;
			pt.latitude = Gps.latitude;
			pt.longitude = Gps.longitude;
			pt.altitude = Gps.altitude;
			return pt;
		}
	}
	
	public static void addListener(GpsListener listener) {
		listeners.add(listener);
	}
}
