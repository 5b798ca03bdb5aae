/*
 * Shared constants and static references used across the app; every reference starts null and is
 * set elsewhere, so code such as AccelerometerListener checks recorder for null before use.
 */
package com.raldalor.apps.geemeter;

import com.raldalor.apps.geemeter.screens.AppScreenManager;

public class Common {
	
	public static final float G  = 9.81f;
    /**
     * Equals three times G, matching G_LIMIT.
     */
    public static final float ACC_LIMIT = 29.43f;
    public static final float G_LIMIT = 3f;
    public static final float CALIBRATION_SECS = 3;

	public static GeeMeter app = null;
	public static SensorsInterface sensors = null;
	public static ShareManager shareManager = null;
	
	public static AccelerometerListener accListener = null;
	public static AccelerationHistory accelerationHistory = null;
	public static Track track = null;
	public static Recorder recorder = null;
	
	public static AppScreenManager screenManager = null;
	public static TireStress tireStress = null;
	
	public static SpeedBuffer speedBuffer = null;
	
}
