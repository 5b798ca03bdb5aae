/*
 * Callback that receives each SensorEvent through newValue.
 */
package com.raldalor.apps.geemeter;

public interface SensorListener {
	public void newValue(SensorEvent event);
}
