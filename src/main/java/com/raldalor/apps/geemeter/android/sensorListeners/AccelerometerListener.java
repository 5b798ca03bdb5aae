/*
 * Adapts Android accelerometer callbacks to the app's SensorListener. Each sensor change becomes
 * an app SensorEvent carrying a millisecond timestamp and the reading values, and accuracy changes
 * are ignored.
 */
package com.raldalor.apps.geemeter.android.sensorListeners;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.raldalor.apps.geemeter.SensorListener;

public class AccelerometerListener implements SensorEventListener {

	private SensorListener interfaceListener = null;
	

	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Events that arrive before setInterfaceListener is called are dropped.
		if(interfaceListener != null) {
			// The event timestamp is in nanoseconds, so dividing by 1000000 gives milliseconds.
			interfaceListener.newValue(new com.raldalor.apps.geemeter.SensorEvent(
					event.timestamp / 1000000,
					event.values
				)
			);
		}
	}
	
	
	
	public void setInterfaceListener(SensorListener listener){
		interfaceListener = listener;
	}


}
