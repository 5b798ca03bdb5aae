/*
 * Android side of SensorsInterface: the constructor gets the SensorManager and at once registers
 * an AccelerometerListener for the default accelerometer at normal rate.
 * setAccelerometerInterfaceListener hands a SensorListener to that same listener object, and
 * openGpsManagement opens the system location settings screen through the stored Context.
 */
package com.raldalor.apps.android.utils;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.raldalor.apps.geemeter.SensorListener;
import com.raldalor.apps.geemeter.SensorsInterface;
import com.raldalor.apps.geemeter.android.sensorListeners.AccelerometerListener;

public class Sensors implements SensorsInterface{

	private Context context = null;


	private SensorManager sensorManager;
	private AccelerometerListener accelerometerListener;
	private SensorListener accelerometerListenerInterface = null;

	public Sensors(Context context)
	{
		// The Context is kept for openGpsManagement, which starts an activity with it.
		this.context = context;        
		this.accelerometerListener = new AccelerometerListener();      
		sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);

		sensorManager.registerListener(accelerometerListener,sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),SensorManager.SENSOR_DELAY_NORMAL);
	}


	@Override
	public void openGpsManagement() {
		Intent gpsOptionsIntent = new Intent(
				android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		context.startActivity(gpsOptionsIntent);		
	}

	@Override
	public void setAccelerometerInterfaceListener(SensorListener listener) {
		accelerometerListener.setInterfaceListener(listener);		
	}

}
