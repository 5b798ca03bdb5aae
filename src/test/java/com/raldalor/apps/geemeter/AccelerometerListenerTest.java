/*
 * Unit tests of AccelerometerListener driven by hand-made SensorEvents. They cover the minimum
 * spacing between stored readings, the portrait axis swap, the calibration offset, the order of
 * the raw and filtered buffer copies, and sampling into the Recorder. send builds a reading at a
 * chosen millisecond time, and unsmoothed removes smoothing so the expected values are exact.
 */
package com.raldalor.apps.geemeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessFiles;
import com.raldalor.apps.geemeter.filters.FastLP;
import com.raldalor.apps.geemeter.filters.LP2hzSR50;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AccelerometerListenerTest {
	/**
	 * A fresh folder for each test serves as the external store, so recordings never land in a
	 * shared place.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	static void send(AccelerometerListener l, long ms, float x, float y, float z) {
		l.newValue(new SensorEvent(ms, new float[] {x, y, z}));
	}

	/** With a zero time constant the smoothing lets each reading through whole. */
	static AccelerometerListener unsmoothed(boolean portrait) {
		AccelerometerListener l = new AccelerometerListener(portrait);
		l.lpFilter = new FastLP(0);
		return l;
	}

	@Test
	public void readingsCloserThan20msAreDropped() {
		AccelerometerListener l = new AccelerometerListener(false);
		send(l, 1000, 1, 2, 3);
		// A reading 19 ms after the stored one is dropped, while one 20 ms after it is stored, so
		// a gap of exactly 20 ms is enough.
		send(l, 1019, 5, 5, 5);
		assertEquals(1000, l.getLastValue().time);
		send(l, 1020, 5, 5, 5);
		assertEquals(1020, l.getLastValue().time);
	}

	@Test
	public void portraitSwapsXAndY() {
		AccelerometerListener portrait = unsmoothed(true);
		// In portrait, the 5 read on x comes back on y.
		send(portrait, 1000, 5, 0, 0);
		assertEquals(0, portrait.getLastValue().x, 0.01);
		assertEquals(5, portrait.getLastValue().y, 0.01);
		AccelerometerListener landscape = unsmoothed(false);
		send(landscape, 1000, 5, 0, 0);
		assertEquals(5, landscape.getLastValue().x, 0.01);
	}

	@Test
	public void calibrationAverageIsSubtractedAfterwards() {
		AccelerometerListener l = unsmoothed(false);
		l.startCalibrating();
		// Five equal readings 20 ms apart, so none is dropped, give an average of (0, 0, 9.8) as
		// the offset.
		for (int i = 0; i < 5; i++) send(l, 1000 + 20 * i, 0, 0, 9.8f);
		// Nothing is stored while calibrating.
		assertEquals(0, l.getLastValue().time);
		l.stopCalibrating();
		// At 2000 the gap is well past 20 ms, and subtracting 9.8 leaves z near 0.
		send(l, 2000, 0, 0, 9.8f);
		assertEquals(2000, l.getLastValue().time);
		assertEquals(0, l.getLastValue().z, 0.05);
		// A calibration that saw no reading subtracts nothing.
		AccelerometerListener none = unsmoothed(false);
		none.startCalibrating();
		none.stopCalibrating();
		send(none, 1000, 0, 0, 9.8f);
		assertEquals(9.8f, none.getLastValue().z, 0.05);
	}

	@Test
	public void bufferCopiesAreNewestFirst() throws InterruptedException {
		AccelerometerListener l = new AccelerometerListener(false);
		// BUFFER_SIZE + 3 readings fill the ring and wrap it by three places, so the copy must
		// reorder from the wrap position.
		for (int i = 0; i < AccelerometerListener.BUFFER_SIZE + 3; i++) send(l, 1000 + 20 * i, 0, 0, 1);
		// The smoothing weighs a reading by the wall time since the last one.
		Thread.sleep(10);
		send(l, 9000, 0, 0, 1000);
		Thread.sleep(10);
		send(l, 9020, 0, 0, -1000);
		Acceleration[] copy = l.getBufferCopy();
		// The two opposite spikes must differ, showing that copy[0] and copy[1] are distinct
		// readings.
		assertTrue(copy[0].z != copy[1].z);
		assertEquals(l.getLastValue().z, copy[0].z, 0);
		assertEquals(l.getPrevValue().z, copy[1].z, 0);
		// A step through the low pass: the newest output sums all twenty taps, the oldest one.
		AccelerometerListener step = unsmoothed(false);
		for (int i = 0; i < 20; i++) send(step, 1000 + 20 * i, 0, 0, 5);
		Acceleration[] filtered = step.getFilteredBufferCopy();
		LP2hzSR50 lp = new LP2hzSR50();
		double taps = 0;
		for (int i = 0; i < 20; i++) taps += lp.getCoefficient(i);
		assertEquals(5 * taps, filtered[0].z, 1e-5);
		// filtered[19], from the first reading, went through tap 0 only.
		assertEquals(5 * lp.getCoefficient(0), filtered[19].z, 1e-6);
		// filtered[20] is older than every reading sent and holds 0.
		assertEquals(0, filtered[20].z, 0);
	}

	@Test
	public void recordsEvery100msOnlyWhileTheRecorderRuns() throws Exception {
		Gdx.files = new HeadlessFiles();
		Config.extStorePath = tmp.getRoot().getAbsolutePath();
		// Recorder writes into the records folder under the temporary store, so that folder must
		// exist first.
		tmp.newFolder(Config.recDir);
		Common.track = new Track();
		Common.recorder = new Recorder();
		AccelerometerListener l = new AccelerometerListener(false);
		// A reading before start reaches only the listener; nothing is recorded.
		send(l, 500, 1, 1, 1);
		assertTrue(Common.recorder.start());
		// Fifteen readings 20 ms apart span 1000 to 1280 ms, and the listener stores every one of
		// them.
		for (int i = 0; i < 15; i++) send(l, 1000 + 20 * i, 1, 1, 1);
		Common.recorder.stop();
		// A reading after stop must not be recorded.
		send(l, 2000, 1, 1, 1);
		assertFalse(Common.recorder.isStarted());

		// The first recording in an empty folder is record_1.zip.
		DataFileReader r = new DataFileReader(Gdx.files.absolute(Config.extStorePath + "/records/record_1.zip"));
		int records = 0;
		while (r.getNextRecord() != null) records++;
		r.close();
		// At 1000, 1100 and 1200 ms.
		assertEquals(3, records);
		// No GPS fix was given, so the track stays empty.
		assertNull(Common.track.pop());
	}
}
