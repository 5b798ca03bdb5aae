// Stand-in for the phone's accelerometer and GPS, fed from standard input:
//   acc X Y Z               the reading in m/s^2, streamed at 50 Hz from then on
//   gps LAT LON ALT SPEED   one fix (speed in m/s) through Gps.update; GPS becomes available
package com.raldalor.apps.geemeter.desktop;

import com.raldalor.apps.geemeter.Gps;
import com.raldalor.apps.geemeter.SensorEvent;
import com.raldalor.apps.geemeter.SensorListener;
import com.raldalor.apps.geemeter.SensorsInterface;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class StdinSensors implements SensorsInterface {
	private volatile SensorListener listener = null;
	private volatile float[] reading = {0, 0, 0};

	public StdinSensors() {
		Thread input = new Thread("stdin sensors") {
			public void run() {
				readLines();
			}
		};
		input.setDaemon(true);
		input.start();

		Thread stream = new Thread("accelerometer 50 Hz") {
			public void run() {
				while (true) {
					SensorListener l = listener;
					if (l != null) l.newValue(new SensorEvent(System.currentTimeMillis(), reading.clone()));
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		stream.setDaemon(true);
		stream.start();
	}

	private void readLines() {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		try {
			while ((line = in.readLine()) != null) {
				String[] w = line.trim().split("\\s+");
				try {
					if (w[0].equals("acc") && w.length == 4) {
						reading = new float[] {Float.parseFloat(w[1]), Float.parseFloat(w[2]), Float.parseFloat(w[3])};
					} else if (w[0].equals("gps") && w.length == 5) {
						Gps.available = true;
						Gps.update(System.currentTimeMillis(), Float.parseFloat(w[4]), Double.parseDouble(w[1]),
								Double.parseDouble(w[2]), Double.parseDouble(w[3]));
					} else if (w[0].length() > 0) {
						System.out.println("expected: acc X Y Z | gps LAT LON ALT SPEED");
					}
				} catch (NumberFormatException e) {
					System.out.println("not a number: " + line);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setAccelerometerInterfaceListener(SensorListener acc) {
		listener = acc;
	}

	@Override
	public void openGpsManagement() {
		System.out.println("location settings asked for");
	}
}
