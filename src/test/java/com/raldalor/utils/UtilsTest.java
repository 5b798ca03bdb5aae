/*
 * JUnit tests that pin down message lookup, pixel and dp parsing, speed and g conversions, a
 * signed log scale and FastMath sine and cosine. Each test first assigns the static state it
 * relies on (Gdx.files, Gdx.graphics, Config.speedUm), and that state stays set for the tests that
 * run after it.
 */
package com.raldalor.utils;

import static org.junit.Assert.assertEquals;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessFiles;
import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics;
import com.raldalor.apps.geemeter.Config;
import com.raldalor.apps.geemeter.Utils;
import com.raldalor.games.common.FastMath;

import org.junit.Test;

/** Messages, Um, Utils and FastMath. */
public class UtilsTest {
	@Test
	public void messagesSplitAtTheFirstColonAndFallBackToEnglish() {
		Gdx.files = new HeadlessFiles();
		Messages.setLocale("it");
		Messages.load();
		// The expected text contains a colon itself, so only the first colon on a line may
		// separate the key from its text.
		assertEquals("10:30 sharp", Messages.get("TIME"));
		assertEquals("one\ntwo", Messages.get("TWO_LINES"));
		assertEquals("Gennaio", Utils.getMonthName(1));
		assertEquals("", Messages.get("no colon here"));
		// An unknown locale must switch Messages.locale back to "en" after load, so English texts
		// are returned.
		Messages.setLocale("xx");
		Messages.load();
		assertEquals("en", Messages.locale);
		assertEquals("January", Messages.get("JANUARY"));
		// Month 13 is out of range and must give an empty name rather than an exception.
		assertEquals("", Utils.getMonthName(13));
	}

	@Test
	public void umReadsPixelsAndDensityPixels() {
		// With the density fixed at 1.5, "10dp" must give 10 * 1.5 = 15.
		Gdx.graphics = new MockGraphics() {
			public float getDensity() { return 1.5f; }
		};
		assertEquals(12, Um.getPixels(" 12 "), 0);
		assertEquals(7, Um.getPixels("7px"), 0);
		assertEquals(15, Um.getPixels("10dp"), 0);
		// The unit suffix is case-sensitive: "10DP", a non-numeric value and null all give 0
		// instead of throwing.
		assertEquals(0, Um.getPixels("10DP"), 0);
		assertEquals(0, Um.getPixels("xdp"), 0);
		assertEquals(0, Um.getPixels(null), 0);
	}

	@Test
	public void unitConversionsTruncateToTwoDecimals() {
		assertEquals(36.0, Utils.msToKmh(10), 0);
		// The result is truncated rather than rounded: 10 m/s is 22.369 mph, which must give
		// 22.36, not 22.37.
		assertEquals(22.36, Utils.msToMph(10), 0);
		// Config.speedUm is static, so it is set back to KMH before this test ends.
		Config.speedUm = Config.MPH;
		assertEquals(22.36, Utils.msToSelectedUm(10), 0);
		Config.speedUm = Config.KMH;
		assertEquals(36.0, Utils.msToSelectedUm(10), 0);
		// 9.82 m/s² counts as exactly 1 g, so -4.91 gives -0.5.
		assertEquals(1.0, Utils.msToG(9.82), 0);
		assertEquals(-0.5, Utils.msToG(-4.91), 0);
	}

	@Test
	public void toLogKeepsTheSignAndMapsMaxToAboutMax() {
		assertEquals(2.0, Utils.toLog(2, 2), 0.01);
		assertEquals(0, Utils.toLog(0, 2), 0);
		assertEquals(-Utils.toLog(0.5, 2), Utils.toLog(-0.5, 2), 0);
		// Small values are stretched.
		assertEquals(2 * Math.log10(3.5) / 1.04, Utils.toLog(0.5, 2), 1e-12);
	}

	@Test
	public void fastMathWrapsNegativeAnglesAndWholeTurns() {
		// FastMath.init runs before any sin or cos call, and the results are checked only to 0.01.
		FastMath.init(0.001);
		assertEquals(-1, FastMath.sin(-Math.PI / 2), 0.01);
		assertEquals(-1, FastMath.cos(-Math.PI), 0.01);
		// Adding a whole turn must give the same sine as the angle alone.
		assertEquals(Math.sin(1), FastMath.sin(1 + 2 * Math.PI), 0.01);
		assertEquals(Math.sin(-0.3), FastMath.sin(-0.3), 0.01);
	}
}
