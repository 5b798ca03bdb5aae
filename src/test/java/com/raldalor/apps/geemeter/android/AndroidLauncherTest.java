/*
 * Robolectric tests that start AndroidLauncher through its normal activity lifecycle and check
 * what it wires up. They cover accelerometer events reaching the game's listener, GPS fixes and
 * provider changes reaching Gps, the location settings action, the share chooser with a readable
 * content URI, and fatalError on a device without an accelerometer. start adds the sensor and the
 * location permission before the activity is built.
 */
package com.raldalor.apps.geemeter.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.raldalor.apps.android.utils.AndroidShareManager;
import com.raldalor.apps.geemeter.AccelerometerListener;
import com.raldalor.apps.geemeter.Common;
import com.raldalor.apps.geemeter.GeeMeter;
import com.raldalor.apps.geemeter.GeoPoint;
import com.raldalor.apps.geemeter.Gps;
import com.raldalor.apps.geemeter.Track;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/** Jobs 1, 7, 9 and 12 on Android: what the launcher sets up, as Android starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidLauncherTest.ShadowGraphics.class,
		instrumentedPackages = "com.badlogic.gdx.backends.android")
public class AndroidLauncherTest {

	/** Stands in for the GPU, which Robolectric lacks. */
	@Implements(AndroidGraphics.class)
	public static class ShadowGraphics {
		/**
		 * Reporting GL 2.0 support lets the Android backend carry on with its setup under
		 * Robolectric.
		 */
		@Implementation
		protected boolean checkGL20() {
			return true;
		}
	}

	private Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private SensorManager sensorManager() {
		return (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
	}

	private AndroidLauncher start(boolean withAccelerometer) {
		// The sensor must exist before the activity is built, because onCreate checks for it
		// there.
		if (withAccelerometer)
			shadowOf(sensorManager()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// With the permission granted in advance, requestGpsUpdates registers the listener at once
		// instead of asking.
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// setup() runs create, start and resume, as Android would.
		return Robolectric.buildActivity(AndroidLauncher.class).setup().get();
	}

	@Test
	public void accelerometerEventsReachTheGamesListener() {
		AndroidLauncher launcher = start(true);
		assertFalse(((GeeMeter) launcher.getApplicationListener()).fatalError);
		// As GeeMeter.create hands it over.
		AccelerometerListener listener = new AccelerometerListener(true);
		Common.sensors.setAccelerometerInterfaceListener(listener);

		// The event goes to the listeners registered with the shadowed SensorManager, and it
		// reaches the game's listener only through Sensors.
		shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensorManager().getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
				.setTimestamp(5000000000L).setValues(new float[] {1, 9.8f, 2}).build());
		// Nanoseconds arrive as milliseconds.
		assertEquals(5000, listener.getLastValue().time);
		// x is checked only for its sign, since the listener's axis mapping and smoothing change
		// the exact value.
		assertTrue(listener.getLastValue().x > 0);
	}

	@Test
	public void gpsFixesReachGpsAndItsListeners() {
		start(true);
		Track track = new Track();
		Gps.addListener(track);
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(45.07);
		fix.setLongitude(7.68);
		fix.setAltitude(240);
		fix.setSpeed(20);
		fix.setTime(1234);
		// idle() runs the pending main-looper work, so the listener has been called before the
		// asserts.
		shadowOf(lm).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(Gps.available);
		GeoPoint pt = track.pop();
		assertEquals(45.07, pt.latitude, 1e-9);
		assertEquals(20, pt.speed, 1e-6);
		// Switching the provider off must clear Gps.available through onProviderDisabled.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(Gps.available);
	}

	@Test
	public void gpsButtonOpensLocationSettings() {
		AndroidLauncher launcher = start(true);
		// The GPS management call through Sensors must start the system location settings screen.
		Common.sensors.openGpsManagement();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
				shadowOf(launcher).getNextStartedActivity().getAction());
	}

	@Test
	public void shareStartsTheChooserWithAReadableFile() throws Exception {
		AndroidLauncher launcher = start(true);
		// The file goes under the app's external files folder and starts with the bytes 'P' and
		// 'K', so reading them back proves the provider opened this exact file.
		File kmz = new File(launcher.getExternalFilesDir(null), "track.kmz");
		FileOutputStream out = new FileOutputStream(kmz);
		out.write(new byte[] {'P', 'K'});
		out.close();

		assertTrue(Common.shareManager.share(kmz));
		Intent chooser = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the ACTION_SEND intent in EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The provider is registered under AUTHORITY here so that the content resolver can route
		// the URI to it.
		Robolectric.setupContentProvider(AndroidShareManager.Provider.class, AndroidShareManager.AUTHORITY);
		InputStream in = app().getContentResolver().openInputStream(uri);
		assertEquals('P', in.read());
		assertEquals('K', in.read());
		in.close();
	}

	@Test
	public void noAccelerometerSetsFatalError() {
		AndroidLauncher launcher = start(false);
		// Even without an accelerometer, the platform slots are still filled.
		assertNotNull(Common.sensors);
		assertTrue(((GeeMeter) launcher.getApplicationListener()).fatalError);
	}
}
