package com.raldalor.apps.geemeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessFiles;
import com.badlogic.gdx.files.FileHandle;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.DataOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class RecorderTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		Gdx.files = new HeadlessFiles();
		Config.extStorePath = tmp.getRoot().getAbsolutePath();
		// Recorder writes into the records folder, which must already exist.
		tmp.newFolder(Config.recDir);
	}

	@Test
	public void nextRecordingIsNumberedOnePastTheHighest() throws Exception {
		tmp.newFile("records/record_7.zip");
		tmp.newFile("records/record_2.zip");
		// A name with no number is skipped when numbering.
		tmp.newFile("records/record_old.zip");
		Recorder r = new Recorder();
		assertTrue(r.start());
		r.stop();
		// The highest number is 7, so the new recording is record_8.
		assertTrue(Gdx.files.absolute(Config.extStorePath + "/records/record_8.zip").exists());
	}

	/** A zip whose data entry is one good record followed by the given bytes. */
	FileHandle dataFile(byte[] tail) throws Exception {
		FileHandle f = Gdx.files.absolute(Config.extStorePath + "/data.zip");
		ZipOutputStream zos = new ZipOutputStream(f.write(false));
		zos.putNextEntry(new ZipEntry("data"));
		DataOutputStream out = new DataOutputStream(zos);
		// 'R' starts a record with its long time; 'A' holds three floats; 'a' and 'r' close the
		// block and the record.
		out.writeChar('R');
		out.writeLong(42);
		out.writeChar('A');
		out.writeFloat(1);
		out.writeFloat(2);
		out.writeFloat(3);
		out.writeChar('a');
		out.writeChar('r');
		out.write(tail);
		out.close();
		return f;
	}

	@Test
	public void corruptOrCutOffDataEndsTheReading() throws Exception {
		// writeChar takes two bytes, high byte first, so {0, 'R'} is the tag 'R', and the eight
		// bytes after it are the long 1.
		byte[][] tails = {
				{0, 'R', 0, 0, 0, 0, 0, 0, 0, 1, 0, 'X'}, // an unknown tag
				{0, 'R', 0, 0, 0, 0, 0, 0, 0, 1, 0, 'A', 0}, // cut off inside a block
				{0, 'A'}, // no record start
		};
		for (byte[] tail : tails) {
			DataFileReader r = new DataFileReader(dataFile(tail));
			Record first = r.getNextRecord();
			assertNotNull(first);
			assertEquals(42, first.time);
			assertEquals(3, first.acceleration.z, 0);
			// Written with no position, the record has no geo point.
			assertNull(first.geoPoint);
			// Each tail ends the reading with null instead of an exception.
			assertNull(r.getNextRecord());
			r.close();
		}
	}
}
