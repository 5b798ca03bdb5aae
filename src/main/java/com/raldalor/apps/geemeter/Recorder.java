/*
 * Writes a recording into a new numbered zip file under the recordings directory. start opens the
 * file with a single entry named data, addRecord appends one tagged record per call, and stop
 * closes the entry and streams; addRecord and stop use the streams that start opens, so start must
 * succeed first. Each record is 'R' and a time, an optional 'A' block of three floats closed by
 * 'a', an optional 'G' block of four doubles closed by 'g', then 'r', the layout DataFileReader
 * parses. firstTime and lastTime track the span of written records.
 */
package com.raldalor.apps.geemeter;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Recorder {
	public static final int  SAMPLE_RATE = 10;
	private static final Object mutex = new Object();
	
	private OutputStream os = null;
	private ZipOutputStream zos = null;
	private DataOutputStream dataOut;
	private long firstTime = -1;
	private long lastTime = -1;
	private boolean started = false;
	
	public Recorder() {
	}
	
	public boolean start() {
		boolean success = false;
		FileHandle dataFile = createDataFile();
		
		synchronized (mutex) {
			if (dataFile != null) {
				try {
					// write(false) replaces any existing content rather than appending.
					os = dataFile.write(false);
					zos = new ZipOutputStream(os);
					ZipEntry dataEntry = new ZipEntry("data");
					zos.putNextEntry(dataEntry);
					dataOut = new DataOutputStream(zos);
					success = true;
				} catch (IOException e) {
					e.printStackTrace();
					success = false;
				}
			}
		}
		
		// Cleanup runs outside the lock; on failure started stays false.
		if (!success) {
			if (zos != null) {
				try {
					zos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else {
			started = true;
		}
		return success;
	}
	
	private FileHandle createDataFile() {
		// next file number is one past the highest "_<n>.zip" suffix already present
		FileHandle[] files = Gdx.files.absolute(Config.extStorePath + "/" + Config.recDir).list(".zip");
		// With no numbered files the count stays 0, so the first recording is record_1.zip.
		int maxCount = 0;
		for (int i = 0; i < files.length; i++) {
			String fName = files[i].name();
			int index = fName.lastIndexOf("_");
			if (index != -1) {
				// Takes the text between the last "_" and ".zip"; e.g. "record_7.zip" gives 7 and
				// the next file is record_8.zip. A file with a non-numeric suffix is skipped.
				String count = fName.substring(index + 1, fName.length() - 4);
				int intCount;
				try {
					intCount = Integer.parseInt(count);
				} catch (NumberFormatException e) {
					continue;
				}
				if (intCount > maxCount) {
					maxCount = intCount;
				}
			}
		}
		FileHandle nextFile = 
			Gdx.files.absolute(Config.extStorePath + "/" + Config.recDir + 
				"/" + "record_" + (maxCount + 1) + ".zip");
		return nextFile;
	}
	
	public boolean stop() {
		// started is cleared first, so isStarted reports false even when closing fails.
		started = false;
		boolean success = false;
		try {
			zos.closeEntry();
			zos.close();
			os.close();
			success = true;
		} catch (IOException e) {
			e.printStackTrace();
			try { os.close(); } catch (IOException e1) { e1.printStackTrace(); }
		}
		
		os = null;
		return success;
	}
	
	public boolean isStarted() {
		return started;
	}
	
	public void addRecord(final Acceleration acc, final GeoPoint geoPt) {
		// The stored time is the wall clock at the call, not the GPS time in geoPt.
		long time = System.currentTimeMillis(); 
		if (acc == null && geoPt == null) {
			return;
		}
		try {
			dataOut.writeChar('R');
			dataOut.writeLong(time);
			if (acc != null) {
				float ax = acc.x;
				float ay = acc.y;
				float az = acc.z;
				dataOut.writeChar('A');
				dataOut.writeFloat(ax);
				dataOut.writeFloat(ay);
				dataOut.writeFloat(az);
				dataOut.writeChar('a');
			}
			if (geoPt != null) {
				dataOut.writeChar('G');
				dataOut.writeDouble(geoPt.latitude);
				dataOut.writeDouble(geoPt.longitude);
				dataOut.writeDouble(geoPt.altitude);
				dataOut.writeDouble(geoPt.speed);
				dataOut.writeChar('g');
			}
			dataOut.writeChar('r');
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Before any record both times are -1, so getElapsedTime gives 0; a write error still
		// updates them.
		if (firstTime == -1 || time < firstTime) {
			firstTime = time;
		}
		if (lastTime == -1 || time > lastTime) {
			lastTime = time;
		}
	}
	
	public long getFirstTime() {
		return firstTime;
	}
	
	public long getLastTime() {
		return lastTime;
	}
	
	public long getElapsedTime() {
		return lastTime - firstTime;
	}
}
