/*
 * Tests the screens' input handlers and the screen manager on a game started headlessly by
 * GameStartTest.startGame. Before each test, Gdx.input and Gdx.app are replaced by proxies. The
 * input proxy keeps whatever processor a screen installs, so tests reach a screen's multiplexer
 * parts through part, and the application proxy counts exit calls. Widgets are found by type and
 * tree order with find and nth, and tap fires touchDown then touchUp at them.
 */
package com.raldalor.apps.geemeter.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.raldalor.apps.geemeter.Common;
import com.raldalor.apps.geemeter.Config;
import com.raldalor.apps.geemeter.GeeMeter;
import com.raldalor.apps.geemeter.Gps;
import com.raldalor.apps.geemeter.meeterScreen.SpeedHistoryWidget;
import com.raldalor.apps.geemeter.meeterScreen.SwitchWidget;
import com.raldalor.apps.geemeter.meeterScreen.TireStressWidget;
import com.raldalor.games.common.ScreenManager;
import com.raldalor.games.common.screens.FadingScreen;

import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** The screens' handlers and the screen framework, through the game as GeeMeter.create joins it. */
public class ScreenRulesTest {
	private GeeMeter game;
	/**
	 * The last processor a screen installed; part indexes into it, so it always reflects the
	 * screen shown at that moment.
	 */
	private InputProcessor processor;
	/**
	 * Number of Gdx.app.exit calls seen.
	 */
	private int exits;

	@SuppressWarnings("unchecked")
	static <T> T fake(Class<T> type, final InvocationHandler calls) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
				Object r = calls.invoke(proxy, m, args);
				// Primitive return types can't take null, so unanswered calls get false or 0;
				// other types get whatever the handler returned, null included.
				if (r != null || !m.getReturnType().isPrimitive()) return r;
				return m.getReturnType() == boolean.class ? (Object) false : (Object) 0;
			}
		});
	}

	@Before
	public void start() throws Exception {
		// startGame must run first, since it sets the Gdx fields that these proxies then replace.
		game = GameStartTest.startGame();
		// Input that keeps the screens' processor; an application that counts exits.
		Gdx.input = fake(Input.class, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] a) {
				// The input proxy answers only these two calls; every other call gets the defaults
				// from fake.
				if (m.getName().equals("setInputProcessor")) processor = (InputProcessor) a[0];
				return m.getName().equals("getInputProcessor") ? processor : null;
			}
		});
		Gdx.app = fake(Application.class, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] a) {
				if (m.getName().equals("exit")) exits++;
				return null;
			}
		});
	}

	InputProcessor part(int i) {
		// Expects the current screen to have installed an InputMultiplexer. The order of its parts
		// is the screen's own: the stage is part 0 on the settings screen but part 1 on the meter
		// screen.
		return ((InputMultiplexer) processor).getProcessors().get(i);
	}

	static <T extends Actor> List<T> find(Group g, Class<T> type, List<T> found) {
		for (Actor a : g.getChildren()) {
			if (type.isInstance(a)) found.add(type.cast(a));
			// Recursing into groups makes the list run depth first in child order, which is the
			// order nth counts in.
			if (a instanceof Group) find((Group) a, type, found);
		}
		return found;
	}

	static <T extends Actor> T nth(Stage s, Class<T> type, int i) {
		return find(s.getRoot(), type, new ArrayList<T>()).get(i);
	}

	static void tap(Actor a) {
		// Fires touchDown then touchUp, the pair that a click listener needs.
		for (InputEvent.Type type : new InputEvent.Type[] {InputEvent.Type.touchDown, InputEvent.Type.touchUp}) {
			InputEvent e = new InputEvent();
			e.setType(type);
			e.setStage(a.getStage());
			a.fire(e);
		}
	}

	@Test
	public void explicitTargetsLeaveTheFixedOrder() {
		Common.screenManager.setMeterScreen();
		assertEquals(MeeterScreen.class, Common.screenManager.getCurrentScreen().getClass());
		Common.screenManager.setSettingsScreen();
		assertEquals(SettingsScreen.class, game.getScreen().getClass());
		// Past the fixed order there is no next screen.
		Common.screenManager.nextScreen();
		assertNull(game.getScreen());
	}

	@Test
	public void fadingScreenFadesOutThenSwitchesOnce() {
		final List<Screen> switches = new ArrayList<Screen>();
		// This manager records switch requests instead of changing screens; a null entry marks a
		// plain nextScreen.
		ScreenManager manager = new ScreenManager(null) {
			public void nextScreen() { switches.add(null); }
			public void nextScreen(Screen s) { switches.add(s); }
			public void dispose() { }
		};
		FadingScreen fading = new FadingScreen(manager, 0.5f, 1f) {
			public void _render(float delta) { }
			public void _show() { }
			public void _dispose() { }
			public void resize(int w, int h) { }
			public void pause() { }
			public void resume() { }
			public void hide() { }
		};
		fading.show();
		fading.nextScreen(fading);
		// After one 0.6 s frame there is no switch yet; after two more frames exactly one switch
		// to the requested screen has happened.
		fading.render(0.6f);
		assertTrue(switches.isEmpty());
		fading.render(0.6f);
		fading.render(0.6f);
		assertEquals(1, switches.size());
		assertTrue(switches.get(0) == fading);
	}

	@Test
	public void settingsControlsWriteConfigAndSaveIt() {
		Common.screenManager.setSettingsScreen();
		// On the settings screen the stage is the multiplexer's first part.
		Stage stage = (Stage) part(0);
		CheckBox graphsGain = nth(stage, CheckBox.class, 0);
		boolean gain = Config.graphsAutomaticGain;
		// setChecked fires the checkbox's change listener, so Config follows at once.
		graphsGain.setChecked(!gain);
		assertEquals(!gain, Config.graphsAutomaticGain);
		nth(stage, SelectBox.class, 0).setSelected("MPH");
		nth(stage, SelectBox.class, 1).setSelected("4WD");
		nth(stage, Slider.class, 0).setValue(4f);
		assertEquals(Config.MPH, Config.speedUm);
		assertEquals(Config.WD4, Config.wheelsDriveSystem);
		// The controls save Config themselves; the test makes no save call.
		String saved = Gdx.files.local("GeeMeter.conf").readString();
		assertTrue(saved.contains("SPEED_UM = 1"));
		assertTrue(saved.contains("WHEELS_DRIVE_SYSTEM = 2"));
		assertTrue(saved.contains("WHEELS_COOLING_FACTOR = 4.0"));
		assertTrue(saved.contains("GRAPHS_AUTOMATIC_GAIN = " + (gain ? "FALSE" : "TRUE")));

		// The second part handles BACK and returns to the meter screen.
		part(1).keyUp(Input.Keys.BACK);
		assertEquals(MeeterScreen.class, game.getScreen().getClass());
	}

	@Test
	public void meterButtonsCalibrateRecordAndCycleTheDriveSystem() {
		Common.screenManager.setMeterScreen();
		// On the meter screen the stage is the second part, while the first handles keys.
		Stage stage = (Stage) part(1);
		tap(nth(stage, SwitchWidget.class, 4));
		assertTrue(Common.accListener.isCalibrating());

		SwitchWidget rec = nth(stage, SwitchWidget.class, 1);
		tap(rec);
		assertTrue(Common.recorder.isStarted());
		tap(rec);
		assertFalse(Common.recorder.isStarted());

		Config.wheelsDriveSystem = Config.FWD;
		TireStressWidget tires = nth(stage, TireStressWidget.class, 0);
		// Each tap moves the drive system from FWD to RWD, then to 4WD, then back to FWD.
		int[] cycle = {Config.RWD, Config.WD4, Config.FWD};
		for (int next : cycle) {
			tap(tires);
			assertEquals(next, Config.wheelsDriveSystem);
		}

		// Switch 3 opens settings and switch 2 opens the data screen. The meter screen is shown
		// again in between, so part(1) is looked up afresh.
		tap(nth(stage, SwitchWidget.class, 3));
		assertEquals(SettingsScreen.class, game.getScreen().getClass());
		Common.screenManager.setMeterScreen();
		tap(nth((Stage) part(1), SwitchWidget.class, 2));
		assertEquals(DataManageScreen.class, game.getScreen().getClass());
	}

	@Test
	public void speedHistoryShowsItsMaximumWithAutomaticGainOff() throws Exception {
		Config.graphsAutomaticGain = false;
		Config.speedUm = Config.KMH;
		// A fix at 20 m/s, given before the meter screen is shown, gives the speed history a value
		// to display.
		Gps.update(1000, 20, 45.0, 7.0, 100);
		Common.screenManager.setMeterScreen();
		game.getScreen().resize(1024, 600);
		// The first frame lays the widgets out, the second renders them at their size.
		game.getScreen().render(0.1f);
		game.getScreen().render(0.1f);
		// dataText is private, so reflection reads the text the widget produced.
		Field text = SpeedHistoryWidget.class.getDeclaredField("dataText");
		text.setAccessible(true);
		// 20 m/s is 72 km/h.
		assertEquals("MAX: +72", text.get(nth((Stage) part(1), SpeedHistoryWidget.class, 0)));
	}

	@Test
	public void backOncePromptsTwiceQuitsAndStopsTheRecording() {
		Common.screenManager.setMeterScreen();
		Common.recorder.start();
		// The first BACK is consumed but only prompts: there is no exit, and the recording keeps
		// running.
		assertTrue(part(0).keyDown(Input.Keys.BACK));
		assertEquals(0, exits);
		assertTrue(Common.recorder.isStarted());
		// The prompt lasts 3 s; after it a BACK prompts again.
		game.getScreen().render(3.5f);
		part(0).keyDown(Input.Keys.BACK);
		assertEquals(0, exits);
		// A second BACK within the prompt exits, stops the recording and leaves no current screen.
		part(0).keyDown(Input.Keys.BACK);
		assertEquals(1, exits);
		assertFalse(Common.recorder.isStarted());
		assertNull(game.getScreen());
	}

	@Test
	public void fatalErrorScreenExitsOnTouch() {
		Common.screenManager.setFatalErrorScreen();
		// A touch on the fatal error screen is handled and exits.
		assertTrue(processor.touchDown(10, 10, 0, 0));
		assertEquals(1, exits);
	}
}
