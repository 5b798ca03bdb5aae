// Stand-in for the phone: starts the game in a desktop window (libGDX LWJGL3 backend) with
// stand-ins for the Android sensors, share manager and bitmaps, set as AndroidLauncher sets the
// real ones.
package com.raldalor.apps.geemeter.desktop;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.raldalor.apps.geemeter.Common;
import com.raldalor.apps.geemeter.GeeMeter;
import com.raldalor.apps.geemeter.ShareManager;
import com.raldalor.utils.RaldalorBitmap;

import java.io.File;

public class DesktopLauncher {
	public static void main(String[] args) {
		Common.sensors = new StdinSensors();
		// Stand-in for the Android share chooser: prints the file's path.
		Common.shareManager = new ShareManager() {
			public boolean share(File file) {
				System.out.println("shared " + file.getAbsolutePath());
				return true;
			}
		};
		RaldalorBitmap.creator = new AwtBitmap();

		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setTitle("GeeMeter");
		config.setWindowedMode(1024, 600);
		new Lwjgl3Application(new GeeMeter(), config);
	}
}
