/*
 * Holds one GPS fix with its time; toString gives longitude, latitude and altitude only, and
 * points order by time.
 */
package com.raldalor.apps.geemeter;

public class GeoPoint implements Comparable<GeoPoint> {
	public long time;
	public double speed;
	public double latitude;
	public double longitude;
	public double altitude;
	
	public GeoPoint() {
		time = 0;
		speed = 0.0;
		latitude = 0.0;
		longitude = 0.0;
		altitude = 0.0;
	}
	
	@Override
	public String toString() {
		return longitude + "," + latitude + "," + altitude;
	}

	@Override
	public int compareTo(GeoPoint o) {
		// A null argument yields -1 instead of throwing.
		if (o == null || this.time < o.time) {
			return -1;
		}
		return Long.compare(this.time, o.time);
	}

}
