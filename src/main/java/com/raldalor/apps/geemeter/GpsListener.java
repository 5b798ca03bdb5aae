/*
 * Receives each fix from Gps.update through push; pop and clear act on what it stored.
 */
package com.raldalor.apps.geemeter;

public interface GpsListener {
	public void push(long time, float speed, double latitude, double longitude, double altitude);
	public GeoPoint pop();
	public void clear();
}
