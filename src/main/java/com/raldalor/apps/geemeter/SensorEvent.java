/*
 * Carries one sensor reading: its timestamp and the values array, stored without copying.
 */
package com.raldalor.apps.geemeter;

public class SensorEvent {
	public float[] values;
	public long timestamp;

	public SensorEvent(long timestamp, float[] values) {
		this.timestamp = timestamp;
		this.values = values;
	}
}
