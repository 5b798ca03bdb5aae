package com.raldalor.games.common.screens;

import com.badlogic.gdx.Screen;
import com.raldalor.games.common.ScreenManager;

/**
 * Rappresentazione di una generica Screen gestita all'interno del framework
 */
public abstract class ManagedScreen implements Screen {

	private ScreenManager screenManager;

	/**
	 * The manager is never null-checked; nextScreen dereferences it.
	 */
	public ManagedScreen(ScreenManager screenManager) {
		this.screenManager = screenManager;
	}

	/**
	 * Mostra la prossima schermata.
	 */
	public void nextScreen() {
		// FadingScreen overrides this method to start a fade and reaches the manager through
		// super.
		screenManager.nextScreen();
	}

	/**
	 * Mostra la schermata specificata tramite s.
	 * @param s
	 */
	public void nextScreen(Screen s) {
		screenManager.nextScreen(s);
	}

}
