package com.raldalor.apps.geemeter.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics;
import com.badlogic.gdx.graphics.GL20;
import com.raldalor.apps.geemeter.Common;
import com.raldalor.apps.geemeter.GeeMeter;
import com.raldalor.utils.Messages;

import org.junit.Test;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

/** Job 1: the game starts whole from its assets and steps logo, intro, placement, meter. */
public class GameStartTest {

	/**
	 * Stands in for the GPU: shaders compile, programs link, framebuffers are complete, every
	 * created object gets the name 1, every queried limit is 16 and no error is raised.
	 */
	public static GL20 fakeGl() {
		// One handler answers every GL20 method through a dynamic proxy, so no real GPU or driver
		// is needed.
		return (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[] {GL20.class},
				new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) {
						String name = m.getName();
						// The status goes into the caller's buffer as GL reports it, so the shader
						// and program checks see success.
						if ((name.equals("glGetShaderiv") || name.equals("glGetProgramiv"))
								&& ((Integer) args[1] == GL20.GL_COMPILE_STATUS || (Integer) args[1] == GL20.GL_LINK_STATUS))
							((IntBuffer) args[2]).put(0, 1);
						if (name.equals("glGetIntegerv")) ((IntBuffer) args[1]).put(0, 16);
						if (name.equals("glCheckFramebufferStatus")) return GL20.GL_FRAMEBUFFER_COMPLETE;
						Class<?> r = m.getReturnType();
						// glGetError must give 0 (no error). Every other int, such as a newly
						// created name, is 1, so no object gets 0, which GL reserves for "none".
						if (r == int.class) return name.equals("glGetError") ? 0 : 1;
						if (r == boolean.class) return false;
						if (r == float.class) return 0f;
						if (r == String.class) return "";
						return null;
					}
				});
	}

	/**
	 * Sets up libGDX through the headless backend with a 1024x600 screen (its mock screen has no
	 * size), then creates the game on this thread.
	 */
	public static GeeMeter startGame() throws InterruptedException {
		HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
		config.renderInterval = -1;
		// The adapter does nothing. The backend is wanted only for Gdx.files and the other globals
		// it sets up.
		new HeadlessApplication(new ApplicationAdapter() {}, config);
		// Waits until the headless thread has finished, so nothing of its loop runs alongside the
		// test and the game is created on this thread.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("HeadlessApplication")) t.join();
		// Set after the backend is up, so these replace whatever it installed.
		Gdx.gl = Gdx.gl20 = fakeGl();
		Gdx.graphics = new MockGraphics() {
			public int getWidth() { return 1024; }
			public int getHeight() { return 600; }
		};
		GeeMeter game = new GeeMeter();
		game.create();
		return game;
	}

	@Test
	public void gameStartsAndStepsToTheMeter() throws Exception {
		// Deleted first, so the exists check below proves that create writes a fresh config.
		new java.io.File("GeeMeter.conf").delete();
		startGame();

		assertEquals("Tap to continue", Messages.get("TAP_TO_CONTINUE"));
		assertTrue(Gdx.files.local("GeeMeter.conf").exists());
		// Compared by simple name, so it matches LogoScreen without importing it.
		assertEquals("LogoScreen", Common.screenManager.getCurrentScreen().getClass().getSimpleName());
		Common.screenManager.nextScreen();
		assertEquals(IntroScreen.class, Common.screenManager.getCurrentScreen().getClass());
		Common.screenManager.nextScreen();
		assertEquals(PlacementScreen.class, Common.screenManager.getCurrentScreen().getClass());
		Common.screenManager.nextScreen();
		assertEquals(MeeterScreen.class, Common.screenManager.getCurrentScreen().getClass());
	}
}
