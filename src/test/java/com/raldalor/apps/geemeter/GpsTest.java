/*
 * Tests that Gps.update passes each fix to every registered listener and keeps the latest
 * position. Also tests that SpeedBuffer keeps a ring of speeds, sampled at most once every 50 ms,
 * and returns them oldest to newest.
 */
package com.raldalor.apps.geemeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class GpsTest {
	@Test
	public void fixesReachEveryListenerAndTheTrackPopsNewestFirst() {
		Track track = new Track();
		SpeedBuffer speeds = new SpeedBuffer();
		Gps.addListener(track);
		Gps.addListener(speeds);
		Gps.update(1000, 10, 45.0, 7.0, 100);
		Gps.update(2000, 20, 45.1, 7.1, 110);
		assertEquals(45.1, Gps.latitude, 0);
		// The newest speed sits at the last index.
		assertEquals(20, speeds.getValues(null)[SpeedBuffer.BUFFER_SIZE - 1], 0);
		assertEquals(2000, track.pop().time);
		assertEquals(1000, track.pop().time);
		assertNull(track.pop());
	}

	@Test
	public void speedRingRunsOldestToNewestAndKeepsOneSampleEvery50ms() {
		SpeedBuffer b = new SpeedBuffer();
		int last = SpeedBuffer.BUFFER_SIZE - 1;
		b.push(1000, 1, 0, 0, 0);
		// 1030 is less than 50 ms after 1000, so speed 9 is dropped.
		b.push(1030, 9, 0, 0, 0);
		b.push(1050, 2, 0, 0, 0);
		b.push(1100, 3, 0, 0, 0);
		// A 3-element array is too small, so getValues returns a new array of BUFFER_SIZE.
		float[] v = b.getValues(new float[3]);
		assertEquals(SpeedBuffer.BUFFER_SIZE, v.length);
		assertEquals(3, v[last], 0);
		assertEquals(2, v[last - 1], 0);
		assertEquals(1, v[last - 2], 0);
		// Slots never written read 0.
		assertEquals(0, v[last - 3], 0);
		// Past the end the ring wraps onto the oldest.
		for (int i = 0; i <= last; i++) b.push(2000 + 50 * i, 100 + i, 0, 0, 0);
		v = b.getValues(v);
		assertEquals(100, v[0], 0);
		assertEquals(100 + last, v[last], 0);
		b.clear();
		assertEquals(0, b.getValues(v)[last], 0);
	}
}
