package com.raldalor.apps.geemeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessFiles;
import com.badlogic.gdx.files.FileHandle;
import com.raldalor.apps.android.utils.RaldalorBitmapImpl;
import com.raldalor.utils.RaldalorBitmap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Job 8 and 9: a recording is written, read back and turned into a KMZ. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordingKmzTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	// Index 1 is the top lateral, 2 the lowest lateral and frontal, 3 the top speed, 4 the top
	// frontal acceleration: four extremes. Fixes at 0, 3 and 5.
	static final float[][] ACC = {{0, 0, 0}, {5, 0, 0}, {-5, 0, -6}, {0, 0, 0}, {1, 0, 3}, {0, 0, 0}};
	/**
	 * Each fix is latitude, longitude, altitude and speed.
	 */
	static final double[][] FIX = {{45.0, 7.0, 100, 10}, null, null, {45.001, 7.001, 101, 20}, null,
			{45.002, 7.002, 102, 15}};

	@Test
	public void recordingIsReadBackAndBuiltIntoKmz() throws Exception {
		Recorder recorder = startRecorder();
		assertTrue(recorder.isStarted());
		for (int i = 0; i < ACC.length; i++) {
			Acceleration a = new Acceleration();
			a.set(-1, ACC[i][0], ACC[i][1], ACC[i][2]);
			recorder.addRecord(a, fix(i));
			Thread.sleep(5);
		}
		assertTrue(recorder.stop());

		FileHandle recording = Gdx.files.absolute(Config.extStorePath + "/records/record_1.zip");
		DataFileReader reader = new DataFileReader(recording);
		for (int i = 0; i < ACC.length; i++) {
			Record r = reader.getNextRecord();
			assertEquals(ACC[i][0], r.acceleration.x, 0);
			assertEquals(ACC[i][2], r.acceleration.z, 0);
			// A record saved without a fix reads back with no geo point.
			if (FIX[i] == null) assertNull(r.geoPoint);
			else assertEquals(FIX[i][3], r.geoPoint.speed, 0);
		}
		assertNull(reader.getNextRecord());
		reader.close();

		FileHandle kmz = Gdx.files.absolute(Config.extStorePath + "/shares/track.kmz");
		assertTrue(KmzTrackBuilder.build(recording, kmz));
		Map<String, byte[]> entries = unzip(kmz.read());
		String kml = new String(entries.get("track.kml"), "UTF-8");
		// Four extremes, each red, then the track line.
		assertEquals(5, kml.split("<Placemark>").length - 1);
		assertEquals(4, kml.split("#pm_red").length - 1);
		// KML lists longitude first, then latitude and altitude, one fix per line.
		assertTrue(kml.contains("7.0,45.0,100.0\n7.001,45.001,101.0\n7.002,45.002,102.0\n</coordinates>"));
		for (int i = 1; i <= 4; i++) {
			// Each extreme's balloon shows its own graph, packed inside the KMZ.
			assertTrue(kml.contains("<img src=\"files/graphs/" + i + ".png\"/>"));
			byte[] png = entries.get("files/graphs/" + i + ".png");
			Bitmap graph = BitmapFactory.decodeByteArray(png, 0, png.length);
			assertNotNull(graph);
			// A one-colour image would mean nothing was drawn.
			assertTrue("graph " + i + " is blank", hasTwoColours(graph));
		}
		// The placemark icon is packed with the KMZ.
		assertNotNull(entries.get("files/placemark_red.png"));
	}

	/** Starts a Recorder in a fresh records folder, with graphs drawn by the Android bitmap. */
	Recorder startRecorder() throws Exception {
		Gdx.files = new HeadlessFiles();
		Config.extStorePath = tmp.getRoot().getAbsolutePath();
		tmp.newFolder(Config.recDir);
		// The shares folder must exist before a KMZ is built into it.
		tmp.newFolder(Config.sharesDir);
		// Graphs are drawn by the Android bitmap, which draws real pixels under NATIVE graphics
		// mode.
		RaldalorBitmap.creator = new RaldalorBitmapImpl();
		Recorder recorder = new Recorder();
		recorder.start();
		return recorder;
	}

	/** Writes record_1.zip: accelerations (x, 0, z) with a fix wherever fixes holds one. */
	FileHandle record(float[][] acc, double[][] fixes) throws Exception {
		Recorder recorder = startRecorder();
		for (int i = 0; i < acc.length; i++) {
			Acceleration a = new Acceleration();
			// Each acc row holds (x, z); y is always 0.
			a.set(-1, acc[i][0], 0, acc[i][1]);
			GeoPoint g = null;
			if (fixes[i] != null) {
				g = new GeoPoint();
				g.latitude = fixes[i][0];
				// Only latitude and speed are set; longitude and altitude keep their defaults.
				g.speed = fixes[i][1];
			}
			recorder.addRecord(a, g);
			Thread.sleep(5);
		}
		recorder.stop();
		return Gdx.files.absolute(Config.extStorePath + "/records/record_1.zip");
	}

	@Test
	public void extremesAreRedLocalExtremesGreenAndPointsBetweenFixesInterpolated() throws Exception {
		// Lateral swings: 3 and -3 are local extremes only, 4 and -4 the global ones; the top
		// speed is at the last fix.
		FileHandle recording = record(new float[][] {{0, 0}, {3, 0}, {-3, 0}, {4, 0}, {-4, 0}, {0, 0}, {0, 0}},
				new double[][] {{45.0, 10}, null, null, null, null, null, {46.0, 20}});
		FileHandle kmz = Gdx.files.absolute(Config.extStorePath + "/shares/t.kmz");
		assertTrue(KmzTrackBuilder.build(recording, kmz));
		String kml = new String(unzip(kmz.read()).get("track.kml"), "UTF-8");
		// 3 and -3 are green; 4, -4 and the top speed at the last fix are red.
		assertEquals(2, kml.split("#pm_green").length - 1);
		assertEquals(3, kml.split("#pm_red").length - 1);
		// The four swings lie between the two fixes, in order.
		double last = 45.0;
		// After each split, the coordinates start with longitude, so field 1 is the latitude.
		String[] points = kml.split("<Point>\n<coordinates>");
		for (int i = 1; i <= 4; i++) {
			double lat = Double.parseDouble(points[i].split(",")[1]);
			// Latitudes rise strictly from the first fix toward the second, in record order.
			assertTrue(lat > last && lat < 46.0);
			last = lat;
		}
	}

	@Test
	public void buildWithoutArgumentsNumbersTheNextTrack() throws Exception {
		FileHandle recording = record(new float[][] {{3, 0}, {-3, 0}}, new double[][] {{45.0, 10}, null});
		// build() with no arguments takes its recording from the shares folder under
		// Config.recDataFileName.
		recording.copyTo(Gdx.files.absolute(Config.extStorePath + "/shares/" + Config.recDataFileName));
		tmp.newFile("shares/track_3.kmz");
		// track_old has no number and is skipped; the highest is 3, so the new file is track_4.
		tmp.newFile("shares/track_old.kmz");
		KmzTrackBuilder.build();
		assertTrue(Gdx.files.absolute(Config.extStorePath + "/shares/track_4.kmz").length() > 0);
	}

	static GeoPoint fix(int i) {
		if (FIX[i] == null) return null;
		GeoPoint g = new GeoPoint();
		g.latitude = FIX[i][0];
		g.longitude = FIX[i][1];
		g.altitude = FIX[i][2];
		g.speed = FIX[i][3];
		return g;
	}

	static boolean hasTwoColours(Bitmap b) {
		int first = b.getPixel(0, 0);
		for (int x = 0; x < b.getWidth(); x++)
			for (int y = 0; y < b.getHeight(); y++)
				if (b.getPixel(x, y) != first) return true;
		return false;
	}

	static Map<String, byte[]> unzip(InputStream in) throws IOException {
		Map<String, byte[]> entries = new HashMap<String, byte[]>();
		ZipInputStream zis = new ZipInputStream(in);
		ZipEntry e;
		while ((e = zis.getNextEntry()) != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = zis.read(buf)) > 0) out.write(buf, 0, n);
			entries.put(e.getName(), out.toByteArray());
		}
		zis.close();
		return entries;
	}
}
