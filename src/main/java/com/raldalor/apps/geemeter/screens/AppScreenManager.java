/*
 * Creates every app screen once and switches between them. When no target is given, it follows a
 * fixed chain: logo, then intro, then placement, then meter. nextScreen keeps the pending target
 * and records the shown screen in currentScreen. setMeterScreen and setLogoScreen go through that
 * path, while the other setters call setScreen directly and leave currentScreen unchanged. dispose
 * releases each screen that was registered in allScreens.
 */
package com.raldalor.apps.geemeter.screens;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Screen;
import com.raldalor.games.common.ScreenManager;
import com.raldalor.games.common.screens.LogoScreen;

import java.util.ArrayList;

public class AppScreenManager extends ScreenManager {
	/**
	 * Registry of every screen built in the constructor, walked by dispose.
	 */
	private ArrayList<Screen> allScreens = new ArrayList<Screen>();
	private Screen logoScreen = null;
	private Screen meterScreen = null;
	private Screen fatalErrorScreen = null;
	private Screen placementScreen = null;
	private Screen introScreen = null;
	private Screen settingsScreen = null;
	private Screen dataManageScreen = null;
	
	private Screen currentScreen = null;
	/**
	 * Pending target; when it is set, it wins over the fixed chain in nextScreen().
	 */
	private Screen nextScreen = null;
	
	public AppScreenManager(Game aGame) {
		super(aGame);
		
		logoScreen = new LogoScreen(this);
		meterScreen = new MeeterScreen();
		fatalErrorScreen = new FatalErrorScreen();
		placementScreen = new PlacementScreen();
		introScreen = new IntroScreen();
		settingsScreen = new SettingsScreen();
		dataManageScreen = new DataManageScreen();
		
		// Store in the allScreens list so that they can be easily disposed later on
		allScreens.add(logoScreen);
		allScreens.add(meterScreen);
		allScreens.add(fatalErrorScreen);
		allScreens.add(placementScreen);
		allScreens.add(introScreen);
		allScreens.add(settingsScreen);
		allScreens.add(dataManageScreen);
	}

	@Override
	public void dispose() {
		for (Screen s : allScreens) {
			s.dispose();
		}
	}

	@Override
	public void nextScreen() {
		// With no explicit target, the successor is chosen from the screen now shown.
		if (nextScreen == null) {
			if (isCurrentScreen(logoScreen)){
				nextScreen = introScreen;
			} else if (isCurrentScreen(introScreen)){
				nextScreen = placementScreen;
			} else if (isCurrentScreen(placementScreen)){
				nextScreen = meterScreen;
			}
		}
		
		setScreen(nextScreen);
		currentScreen = nextScreen;
		// Cleared after each switch so that the next call without a target falls back to the
		// chain.
		nextScreen = null;
	}
	
	@Override
	public void nextScreen(Screen s) {
		// Presets the pending target so that nextScreen() skips the chain lookup.
		nextScreen = s;
		nextScreen();
	}

	public void setMeterScreen(){
		nextScreen(meterScreen);
	}
	
	public void setLogoScreen(){
		nextScreen(logoScreen);
	}

	public void setFatalErrorScreen(){
		// Bypasses nextScreen(), so currentScreen is not updated here.
		setScreen(fatalErrorScreen);
	}
	
	public void setIntroScreen(){
		setScreen(introScreen);
	}
	
	public void setSettingsScreen(){
		setScreen(settingsScreen);
	}
	
	public void setPlacementScreen(){
		setScreen(placementScreen);
	}
	
	public void setDataManageScreen(){
		setScreen(dataManageScreen);
	}
}
