package com.raldalor.apps.geemeter.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FiltersTest {
	@Test
	public void firWeighsEarlierSamplesThroughItsDelayLine() {
		// Three taps: the output is c0·x[n] + c1·x[n-1] + c2·x[n-2], and samples before the first
		// count as 0. So after 1, 2, 3 it is 3 + 20 + 100 = 123.
		FirFilter f = new FirFilter(3);
		assertTrue(f.setCoefficient(0, 1));
		assertTrue(f.setCoefficient(1, 10));
		assertTrue(f.setCoefficient(2, 100));
		// Indices outside 0..2 are refused and read back as 0.
		assertFalse(f.setCoefficient(3, 5));
		assertFalse(f.setCoefficient(-1, 5));
		assertEquals(0, f.getCoefficient(3), 0);
		assertEquals(1, f.getOutput(1), 0);
		assertEquals(12, f.getOutput(2), 0);
		assertEquals(123, f.getOutput(3), 0);
		// The oldest sample is replaced.
		assertEquals(234, f.getOutput(4), 0);
	}

	@Test
	public void lowPassPassesASteadySignal() {
		LP2hzSR50 f = new LP2hzSR50();
		double gain = 0;
		for (int i = 0; i < 200; i++) gain += f.getCoefficient(i);
		double out = 0;
		for (int i = 0; i < 200; i++) out = f.getOutput(2.0);
		// Once the delay line is full the output holds at the input times the table's sum.
		assertEquals(2.0 * gain, out, 1e-9);
		// The table's 200 coefficients therefore sum to about 1, so a steady input comes out near
		// its own level.
		assertEquals(2.0, out, 0.1);
	}

	@Test
	public void fastLowPassMovesTowardItsInput() {
		FastLP f = new FastLP();
		f.addSamples(new float[] {0, 0, 0}, 1e9f);
		float[] out = f.addSamples(new float[] {10, 0, -10}, 1.02e9f);
		// dt 0.02 s with a 0.1 s time constant: a sixth of the way.
		assertEquals(10 / 6f, out[0], 0.05);
		assertEquals(-10 / 6f, out[2], 0.05);
		float first = out[0];
		out = f.addSamples(new float[] {10, 0, -10}, 1.04e9f);
		// A second step goes further toward the input but not past it.
		assertTrue(out[0] > first && out[0] < 10);
		// Nanosecond times after 39 hours of uptime, 2^24 ns (16.8 ms) apart.
		FastLP late = new FastLP();
		// A float has a 24-bit mantissa, so at 2^47 ns neighbouring values are 2^24 ns apart. That
		// step is the smallest the timestamp can still show.
		late.addSamples(new float[] {0, 0, 0}, (float) (1L << 47));
		out = late.addSamples(new float[] {10, 0, 0}, (float) ((1L << 47) + (1L << 24)));
		double dt = (1 << 24) / 1e9;
		assertEquals(10 * dt / (0.1 + dt), out[0], 0.01);
	}
}
