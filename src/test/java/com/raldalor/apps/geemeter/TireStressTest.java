/*
 * Tests one 0.1 s step of TireStress.update. It checks how each drive system spreads acceleration
 * over the four wheels, the shares of lateral and forward loading, the clamp at MAX_STRESS and
 * cooling over time. The helper puts one unsmoothed reading into Common.accListener, which
 * TireStress reads, and sets the drive system and cooling factor in Config.
 */
package com.raldalor.apps.geemeter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TireStressTest {
	/** One update of 0.1 s at acceleration (x, z) with a cooling factor of 0.5 (0.05 a step). */
	static TireStress after(int driveSystem, float x, float z) {
		// A new listener on each call keeps earlier readings out of the step.
		Common.accListener = AccelerometerListenerTest.unsmoothed(false);
		Common.accListener.newValue(new SensorEvent(1000, new float[] {x, 0, z}));
		Config.wheelsDriveSystem = driveSystem;
		Config.wheelsCoolingFactor = 0.5f;
		TireStress t = new TireStress();
		t.update(0.1f);
		return t;
	}

	@Test
	public void eachDriveSystemLoadsItsWheelsUnderBraking() {
		TireStress fwd = after(Config.FWD, 0, -2);
		// Braking at z = -2 for 0.1 s loads each FWD front wheel by 0.2, and 0.05 of cooling
		// leaves 0.15; RWD loads the rear wheels the same way.
		assertEquals(0.15f, fwd.getFL(), 1e-3);
		assertEquals(0.15f, fwd.getFR(), 1e-3);
		assertEquals(0, fwd.getRL(), 0);
		TireStress rwd = after(Config.RWD, 0, -2);
		assertEquals(0, rwd.getFL(), 0);
		assertEquals(0.15f, rwd.getRR(), 1e-3);
		TireStress awd = after(Config.WD4, 0, -2);
		assertEquals(0.13f, awd.getFR(), 1e-3);
		assertEquals(0.14f, awd.getRL(), 1e-3);
	}

	@Test
	public void lateralAndForwardLoadingAreShared() {
		// Negative x: left wheels fully, right at 0.7; positive z: front fully, rear at 0.9.
		TireStress t = after(Config.RWD, -2, 1);
		assertEquals(0.2f + 0.1f - 0.05f, t.getFL(), 1e-3);
		assertEquals(0.14f + 0.1f - 0.05f, t.getFR(), 1e-3);
		assertEquals(0.2f + 0.09f - 0.05f, t.getRL(), 1e-3);
		assertEquals(0.14f + 0.09f - 0.05f, t.getRR(), 1e-3);
	}

	@Test
	public void stressIsClampedAtMaxBeforeCoolingAndCoolsDown() {
		TireStress t = after(Config.FWD, 0, -100);
		assertEquals(TireStress.MAX_STRESS - 0.05f, t.getFL(), 1e-4);
		// A new listener has no reading, so later updates only cool, at 0.5 a second: after this 1
		// s step the total cooling is 0.05 + 0.5 = 0.55.
		Common.accListener = new AccelerometerListener(false);
		t.update(1f);
		assertEquals(TireStress.MAX_STRESS - 0.55f, t.getFL(), 1e-4);
		// A zero step cools nothing.
		t.update(0);
		assertEquals(TireStress.MAX_STRESS - 0.55f, t.getFL(), 1e-4);
		// Two more seconds cool by 1.0, and the stress stops at 0 rather than going below it.
		t.update(2f);
		assertEquals(0, t.getFL(), 0);
	}
}
