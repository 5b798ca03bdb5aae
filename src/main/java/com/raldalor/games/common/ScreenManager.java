/*
 * Wraps a libGDX Game to switch screens while remembering the last screen set, so callers can read
 * or compare it; subclasses decide screen order through nextScreen.
 */
package com.raldalor.games.common;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.utils.Disposable;

public abstract class ScreenManager implements Disposable
{
	private Screen currentScreen = null;
	private Game game;
	
	public ScreenManager(Game game)
	{
		this.game = game;
	}
	
	protected void setScreen(Screen s)
	{
		// With a null game nothing switches and the remembered screen stays unchanged.
		if (game != null)
		{
			game.setScreen(s);
			currentScreen = s;
		}
	}
	
	public Screen getCurrentScreen()
	{
		return currentScreen;
	}
	
	public boolean isCurrentScreen(Screen s)
	{
		boolean res = false;
		
		// Comparison is by reference, and a null current screen always yields false.
		if (currentScreen != null && currentScreen == s) res = true;
		
		return res;
	}
	
	public abstract void nextScreen();
	public abstract void nextScreen(Screen ns);
}
