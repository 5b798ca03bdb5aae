/*
 * Holds one record decoded from a recording: its time plus acceleration and position, each null
 * when absent; compareTo orders by time.
 */
package com.raldalor.apps.geemeter;

public class Record implements Comparable<Record> {
	public long time;
	public Acceleration acceleration;
	public GeoPoint geoPoint;
	
	public Record() {
		this.time = 0;
	}

	@Override
	public int compareTo(Record o) {
		if (o == null || this.time < o.time) {
			return -1;
		}
		return Long.compare(this.time, o.time);
	}
}
