/*
 * Reads back the compressed recordings written by Recorder: the constructor opens the file as a
 * zip stream and moves to its first entry, and each getNextRecord call decodes one tagged record
 * from that entry. A null from getNextRecord can mean end of data, damaged data or a read error,
 * so callers stop reading there. Call close when done to release all three streams.
 */
package com.raldalor.apps.geemeter;

import com.badlogic.gdx.files.FileHandle;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

public class DataFileReader {
	private InputStream is;
	private ZipInputStream zis;
	private DataInputStream inData;
	
	public DataFileReader(FileHandle dataFile) {
		is = null;
		zis = null;
		inData = null;
		
		is = dataFile.read();
		zis = new ZipInputStream(is);
		try {
			// If moving to the entry fails, all streams are closed and inData stays null, so every
			// later getNextRecord returns null.
			zis.getNextEntry();
			inData = new DataInputStream(zis);
		} catch (IOException e) {
			close();
		}
	}
	
	public void close() {
		if (inData != null) {
			try {
				inData.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (zis != null) {
			try {
				zis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}		
	}
	
	public Record getNextRecord() {
		Record rec = null;
		if (inData == null) {
			return null;
		}
		
		boolean recordComplete = false;
		boolean corrupt = false;
		try {
			// readChar takes two bytes, matching Recorder's writeChar; an EOF here, before any
			// record starts, is the normal end of data.
			char c = inData.readChar();
			if (c == 'R') {
				rec = new Record();
				recordComplete = false;
				rec.time = inData.readLong();
			} else {
				corrupt = true;
			}
			while (!corrupt && !recordComplete) {
				char nextTag = inData.readChar();
				if (nextTag == 'r') {
					recordComplete = true;
				} else if (nextTag == 'A') {
					rec.acceleration = new Acceleration();
					rec.acceleration.x = inData.readFloat();
					rec.acceleration.y = inData.readFloat();
					rec.acceleration.z = inData.readFloat();
					nextTag = inData.readChar();
					if (nextTag != 'a') {
						corrupt = true;
					}
				} else if (nextTag == 'G') {
					rec.geoPoint = new GeoPoint();
					rec.geoPoint.latitude = inData.readDouble();
					rec.geoPoint.longitude = inData.readDouble();
					rec.geoPoint.altitude = inData.readDouble();
					rec.geoPoint.speed = inData.readDouble();
					nextTag = inData.readChar();
					if (nextTag != 'g') {
						corrupt = true;
					}
				} else {
					// An unknown tag ends the record as corrupt and leaves the stream where
					// reading stopped, so a following call resumes mid-record.
					corrupt = true;
				}
			}
		} catch (EOFException e) {
			if (!recordComplete) {
				corrupt = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
		if (corrupt || !recordComplete) {
			return null;
		} else {
			return rec;
		}
	}
}
