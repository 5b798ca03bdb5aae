/*
 * Starts the app as a libGDX Game: create loads messages and configuration, makes the recording
 * and share directories, builds the shared objects held in Common, and opens the first screen.
 * quit stops any running recording, drops the current screen, disposes the screens and exits. The
 * Track and SpeedBuffer are registered with Gps so each fix reaches both.
 */
package com.raldalor.apps.geemeter;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.raldalor.apps.geemeter.screens.AppScreenManager;
import com.raldalor.utils.Messages;

public class GeeMeter extends Game {
	public boolean fatalError;
	
	public GeeMeter() {
		super();
		fatalError = false;
	}
	
	@Override
	public void create() {
		Messages.load();
		Gdx.input.setCatchBackKey(true);

		Config.read();
		Config.save();

		Common.app = this;
		FileHandle fh = Gdx.files.absolute(Config.extStorePath + "/" + Config.sharesDir);
		fh.mkdirs();
		fh = Gdx.files.absolute(Config.extStorePath + "/" + Config.recDir);
		fh.mkdirs();
		
		Common.track = new Track();
		Gps.addListener(Common.track);
		Common.speedBuffer = new SpeedBuffer();
		Gps.addListener(Common.speedBuffer);
		
		Common.accelerationHistory = new AccelerationHistory(10);
		
		Common.accListener = new AccelerometerListener(true);
		if (Common.sensors != null) {
			Common.sensors.setAccelerometerInterfaceListener(Common.accListener);
		}
		
		// Recorder stays null without external storage, so users check for null first, as quit
		// does.
		if (Gdx.files.isExternalStorageAvailable()) {
			Common.recorder = new Recorder();
		}
		
		Common.tireStress = new TireStress();

		Common.screenManager = new AppScreenManager(this);

		// AndroidLauncher sets fatalError when the device has no accelerometer.
		if (!fatalError) {
			Common.screenManager.setLogoScreen();
		} else {
			Common.screenManager.setFatalErrorScreen();
		}
	}
	
	public void quit() {
		if (Common.recorder != null && Common.recorder.isStarted()) {
			Common.recorder.stop();
		}
		
		setScreen(null);
		Common.screenManager.dispose();		
		Gdx.app.exit();
	}
}
