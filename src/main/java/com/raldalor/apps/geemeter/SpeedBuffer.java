package com.raldalor.apps.geemeter;

/**
 * Ring of recent speeds, newest at bufferHead, filled from the back.
 */
public class SpeedBuffer implements GpsListener {
	public static final int BUFFER_SECONDS = 5;
	public static final int BUFFER_SIZE = 100;
	/**
	 * Static, so a newer instance replaces the array all instances use.
	 */
	private static float[] buffer = null;
	private long lastBufferedTime;
	private int bufferHead;
	private long sampleMillis;
	
	public SpeedBuffer() {
		lastBufferedTime = 0;
		buffer = new float[BUFFER_SIZE];
		bufferHead = 0;
		// 1000 * 5 / 100 = 50 ms between stored samples, so 100 slots span 5 seconds.
		sampleMillis = 1000 * BUFFER_SECONDS / BUFFER_SIZE;
	}
	
	@Override
	public void push(long time, float speed, double latitude, double longitude,
			double altitude) {
		// Fixes arriving sooner than sampleMillis after the last kept one are dropped.
		if (time - lastBufferedTime >= sampleMillis) {
			lastBufferedTime = time;
			bufferHead--;
			if (bufferHead < 0) {
				bufferHead = buffer.length - 1; 
			}
			buffer[bufferHead] = speed;
		}
	}

	@Override
	public GeoPoint pop() {
		return null;
	}

	@Override
	public void clear() {
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = 0;
		}
		bufferHead = 0;
		lastBufferedTime = 0;
	}

	/**
	 * Reuses the passed array only when its length matches; result runs oldest to newest, the
	 * order in which the speed graph draws it from left to right.
	 */
	public float[] getValues(float[] values) {
		int h;

		if (values == null || values.length != buffer.length) {
			values = new float[buffer.length];
		}
		// The ring is filled downward, so the oldest sample sits just below the head.
		h = bufferHead - 1;
		if (h < 0) {
			h = buffer.length - 1;
		}
		for (int i = 0; i < values.length; i++) {
			values[i] = buffer[h];
			h--;
			if (h < 0) {
				h = buffer.length - 1;
			}
		}
		return values;
	}
}
