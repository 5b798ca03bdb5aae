/*
 * Platform hook for passing in the accelerometer listener and opening GPS management.
 */
package com.raldalor.apps.geemeter;

public interface SensorsInterface {
	public void setAccelerometerInterfaceListener(SensorListener acc);
	public void openGpsManagement();	
}
