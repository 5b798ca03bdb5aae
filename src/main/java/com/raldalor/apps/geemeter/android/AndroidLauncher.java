/*
 * Starts the Android app by filling the shared static slots the game reads (Config.extStorePath,
 * RaldalorBitmap.creator, Common.sensors, Common.shareManager), checking for an accelerometer and
 * asking for GPS fixes before handing the game to libGDX. Fixes reach Gps through gpsListener,
 * which sets Gps.available on each fix and clears it when the provider is switched off. When the
 * location permission is already held, updates start at once. Otherwise the permission is
 * requested, and onRequestPermissionsResult calls requestGpsUpdates again once it is granted.
 */
package com.raldalor.apps.geemeter.android;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.raldalor.apps.android.utils.AndroidShareManager;
import com.raldalor.apps.android.utils.RaldalorBitmapImpl;
import com.raldalor.apps.android.utils.Sensors;
import com.raldalor.apps.geemeter.Common;
import com.raldalor.apps.geemeter.Config;
import com.raldalor.apps.geemeter.GeeMeter;
import com.raldalor.apps.geemeter.Gps;
import com.raldalor.utils.RaldalorBitmap;

import java.io.File;

/**
 * The Android start: sets the platform parts in Config, Common and RaldalorBitmap, feeds GPS
 * fixes to Gps, then hands the game to libGDX.
 */
public class AndroidLauncher extends AndroidApplication {
	/**
	 * Request code that ties the permission result back to the request made in requestGpsUpdates.
	 */
	private static final int LOCATION_REQUEST = 1;

	private final LocationListener gpsListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// Any fix marks GPS as available, so after a disable the flag turns true again with
			// the next fix.
			Gps.available = true;
			Gps.update(location.getTime(), location.getSpeed(), location.getLatitude(),
					location.getLongitude(), location.getAltitude());
		}

		@Override
		public void onProviderDisabled(String provider) {
			Gps.available = false;
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without external storage Config.read falls back to local storage.
		File extDir = getExternalFilesDir(null);
		if (extDir != null) Config.extStorePath = extDir.getAbsolutePath();
		RaldalorBitmap.creator = new RaldalorBitmapImpl();
		Common.sensors = new Sensors(this);
		Common.shareManager = new AndroidShareManager(this);

		GeeMeter game = new GeeMeter();
		SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// A device without an accelerometer still starts the game, but with fatalError set.
		game.fatalError = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null;

		requestGpsUpdates();
		// The platform slots above are filled before initialize hands the game to libGDX.
		initialize(game, new AndroidApplicationConfiguration());
	}

	private void requestGpsUpdates() {
		// Below API 23 the permission is granted at install, so only newer versions check at run
		// time. When it is missing, the request is sent and this returns, leaving the start of
		// updates to onRequestPermissionsResult.
		if (Build.VERSION.SDK_INT >= 23
				&& checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST);
			return;
		}
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// A minimum time of 0 and a minimum distance of 0 ask for every fix the GPS provider
		// produces.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only a grant for this request code starts GPS. A denial or an empty result, as from an
		// interrupted dialog, leaves GPS off.
		if (requestCode == LOCATION_REQUEST && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			requestGpsUpdates();
		}
	}
}
