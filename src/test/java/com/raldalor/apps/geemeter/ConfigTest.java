/*
 * Tests Config.save and Config.read through the headless file backend, which keeps GeeMeter.conf
 * in local storage. One test saves non-default values, changes them in memory and checks that read
 * restores each one. The other writes a hand-made file to check the range checks and an older key
 * name.
 */
package com.raldalor.apps.geemeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessFiles;

import org.junit.Before;
import org.junit.Test;

public class ConfigTest {
	@Before
	public void files() {
		Gdx.files = new HeadlessFiles();
	}

	@Test
	public void saveThenReadBringsBackEverySetting() {
		Config.wheelsDriveSystem = Config.WD4;
		Config.graphsAutomaticGain = false;
		Config.meterAutomaticGain = true;
		Config.doFiltering = false;
		Config.logarithmicMeter = false;
		Config.wheelsCoolingFactor = 3.5f;
		Config.speedUm = Config.MPH;
		// firstRun is true when saved, yet a successful read clears it.
		Config.firstRun = true;
		assertTrue(Config.save());
		Config.wheelsDriveSystem = Config.FWD;
		Config.graphsAutomaticGain = true;
		Config.meterAutomaticGain = false;
		Config.doFiltering = true;
		Config.logarithmicMeter = true;
		Config.wheelsCoolingFactor = 2.5f;
		Config.speedUm = Config.KMH;

		assertTrue(Config.read());
		assertFalse(Config.firstRun);
		assertEquals(Config.WD4, Config.wheelsDriveSystem);
		assertFalse(Config.graphsAutomaticGain);
		assertTrue(Config.meterAutomaticGain);
		assertFalse(Config.doFiltering);
		assertFalse(Config.logarithmicMeter);
		assertEquals(3.5f, Config.wheelsCoolingFactor, 0);
		assertEquals(Config.MPH, Config.speedUm);
		assertEquals("mph", Config.getSpeedUmString());
	}

	@Test
	public void coolingOutOfRangeFallsBackAndTheOlderGainKeyIsRead() {
		Config.graphsAutomaticGain = true;
		Gdx.files.local("GeeMeter.conf").writeString(
				"WHEELS_COOLING_FACTOR = 7\nautomatic_gain = false\nWHEELS_DRIVE_SYSTEM = 5\n", false);
		Config.wheelsDriveSystem = Config.RWD;
		assertTrue(Config.read());
		// An out-of-range cooling factor resets to the default, while the invalid drive system
		// leaves the current RWD unchanged.
		assertEquals(Config.DEF_TIRE_COOLING_FACTOR, Config.wheelsCoolingFactor, 0);
		assertFalse(Config.graphsAutomaticGain);
		assertEquals(Config.RWD, Config.wheelsDriveSystem);
	}
}
