/*
 * Builds and runs the main gauge screen: a carbon background, a scene2d stage holding speed,
 * acceleration, G-meter and tire-stress widgets plus a column of switch buttons, and two
 * full-screen text overlays. The constructor loads assets and calls doLayout, which places the top
 * table and the bottom table (which holds the controls panel) into a main table that fills the
 * stage. Each render frame sizes the overlay fonts if they are not built yet, syncs the GPS and
 * recorder switches with Gps.available and Common.recorder, and advances Common.tireStress. It
 * then draws the background, the stage and whichever overlays are active. The back-key handler
 * installed by show shares exitRequested and exitRequestTimer with render to give
 * press-twice-to-quit, and the calibrate button shares calibTimeCount with render to time
 * calibration.
 */
package com.raldalor.apps.geemeter.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator.FreeTypeFontParameter;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.raldalor.apps.geemeter.Common;
import com.raldalor.apps.geemeter.Gps;
import com.raldalor.apps.geemeter.meeterScreen.AccelerationHistoryWidget;
import com.raldalor.apps.geemeter.meeterScreen.GMeterWidget;
import com.raldalor.apps.geemeter.meeterScreen.SpeedHistoryWidget;
import com.raldalor.apps.geemeter.meeterScreen.SpeedWidget;
import com.raldalor.apps.geemeter.meeterScreen.SwitchWidget;
import com.raldalor.apps.geemeter.meeterScreen.TireStressWidget;
import com.raldalor.games.common.screens.ManagedScreen;
import com.raldalor.utils.Messages;
import com.raldalor.utils.Um;

public class MeeterScreen extends ManagedScreen {

	//Exit and calibration message prompt time
	private static final float				EXIT_REQUEST_SECONDS = 3;

	//Private members
	private Camera								camera = null;
	private Stage								stage = null;
	private SpriteBatch						spriteBatch = null;
	private Texture							backgroundTexture = null;
	private Sprite								backgroundSprite = null;
	private ShapeRenderer					shapeRenderer = null;
	private GlyphLayout						gliphLayout = null;
	private BitmapFont						calibFont = null;
	/**
	 * Zero means the calibration font has not been sized yet; render builds calibFont on the first
	 * frame and stores the measured text size here for centering.
	 */
	private float								calibTextWidth = 0;
	private float								calibTextHeight = 0;
	private String								calibText = "";
	/**
	 * Seconds the calibration overlay has been shown; the calibrate button resets it and render
	 * compares it with EXIT_REQUEST_SECONDS.
	 */
	private float								calibTimeCount = 0;
	private BitmapFont						exitFont = null;
	private float								exitTextWidth = 0;
	private float								exitTextHeight = 0;
	private String								exitText = "";
	/**
	 * Set by the first BACK press; exitRequestTimer then counts down in render, and a second BACK
	 * only quits while it is still positive.
	 */
	private boolean							exitRequested = false;
	private float								exitRequestTimer = 0;
	
	/**
	 * Kept as fields because render re-syncs both switches to the GPS and recorder state on every
	 * frame.
	 */
	SwitchWidget								gpsSwitch = null;
	SwitchWidget								recorderSwitch = null;

	//Constructor for initialization
	public MeeterScreen() {
		super(Common.screenManager);
		
		//create camera
		camera = new OrthographicCamera(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		camera.update();
		
		//Create sprite batch
		spriteBatch = new SpriteBatch();

		//Create shapeRenderer
		shapeRenderer = new ShapeRenderer();

		//load background image
		backgroundTexture = new Texture(Gdx.files.internal("data/common/images/back_carbon.jpg"));
		backgroundTexture.setFilter(TextureFilter.Linear, TextureFilter.Linear);
		backgroundSprite = new Sprite(backgroundTexture);
		
		//create gliph layout for text
		this.gliphLayout = new GlyphLayout();
		
		//load calibration message
		this.calibText =  Messages.get("CALIBRATING");

		//load exit message
		this.exitText =  Messages.get("BACK_AGAIN_TO_EXIT");

		//do layout
		this.doLayout();
	}

	//Layout screen components
	private void doLayout() {
		//Create stage with screen view port
		this.stage = new Stage(new ScreenViewport());
		// The stage shares the screen camera, so the centering viewport update in resize also
		// moves the camera used by spriteBatch and shapeRenderer, putting 0,0 at the bottom-left
		// as the full-screen draws in render expect.
		this.stage.getViewport().setCamera(this.camera);

		//Main Table
		Table mainTable = new Table();
		mainTable.setDebug(false);
		mainTable.setFillParent(true);
		stage.addActor(mainTable);

		//Define main table cells
		mainTable.defaults().center().pad(Um.getPixels("10dp"));
		mainTable.add(buildTopTable()).expandX().fill();
		mainTable.row();
		// The top row only stretches horizontally, while the bottom row takes all the remaining
		// height and width.
		mainTable.add(buildBottomTable()).expand().fill();
	}
	
	//build bottom panel
	private Actor buildBottomTable() {
		//create table
		Table table = new Table();
		table.setDebug(true);
		
		//Define table cells
		table.defaults().center().fill();
		
		//Controls panel
		table.add(buildControlsPanel()).padRight(Um.getPixels("10dp"));
		
		//G-Meter widget
		GMeterWidget gmeterPanel = new GMeterWidget();
		// Both meter widgets use expand, so they share the width left over after the controls
		// panel, which keeps its preferred width.
		table.add(gmeterPanel).expand().padRight(Um.getPixels("10dp"));
		
		//Tire stress widget
		TireStressWidget tireStressPanel = new TireStressWidget();
		table.add(tireStressPanel).expand();
		
		return table;
	}

	//Return controls panel actor
	private Actor buildControlsPanel() {
		//Create table
		Table table = new Table();
		table.setDebug(true);
		
		//Define table cells
		table.defaults().left().expandY().fill().spaceBottom(Um.getPixels("10dp"));

		//GPS on/off switch listener
		gpsSwitch = new SwitchWidget(new Texture(Gdx.files.internal("data/meterScreen/images/gps_on.png")));
		table.add(gpsSwitch);
		gpsSwitch.addListener(new InputListener() {
			// Returning true from touchDown makes scene2d deliver the matching touchUp to this
			// listener; each button below relies on the same pattern.
			public boolean touchDown (InputEvent event, float x, float y, int pointer, int button) {
				return true;
			}
			// The tap turns the switch off and opens GPS management only when Common.sensors
			// exists; render switches it back on each frame while Gps.available is true, so its
			// look follows GPS state rather than taps.
			public void touchUp (InputEvent event, float x, float y, int pointer, int button) {
				gpsSwitch.switchOff();
				if (Common.sensors != null)
					Common.sensors.openGpsManagement();
			}
		});
		
		//Next row
		table.row();
		
		//Recorder on/off switch
		recorderSwitch = new SwitchWidget("REC");
		table.add(recorderSwitch);
		recorderSwitch.addListener(new InputListener() {
			public boolean touchDown (InputEvent event, float x, float y, int pointer, int button) {
				return true;
			}
			public void touchUp (InputEvent event, float x, float y, int pointer, int button) {
				// The track is cleared on both transitions, after stopping and before starting, so
				// each recording begins empty; the switch look itself is set by render from
				// isStarted.
				if (Common.recorder.isStarted()) {
					Common.recorder.stop();
					Common.track.clear();
				} else {
					Common.track.clear();
					Common.recorder.start();
				}
			}
		});
		
		//Next row
		table.row();
		
		//Data handling button
		final SwitchWidget dataSwitch = new SwitchWidget(new Texture(Gdx.files.internal("data/meterScreen/images/data.png")));
		table.add(dataSwitch);
		dataSwitch.addListener(new InputListener() {
			public boolean touchDown (InputEvent event, float x, float y, int pointer, int button) {
				return true;
			}
			public void touchUp (InputEvent event, float x, float y, int pointer, int button) {
				dataSwitch.switchOff();
				Common.screenManager.setDataManageScreen();
			}
		});
		
		//Next row
		table.row();
		
		//Settings button
		final SwitchWidget settingsSwitch = new SwitchWidget(new Texture(Gdx.files.internal("data/meterScreen/images/settings.png")));
		table.add(settingsSwitch);
		settingsSwitch.addListener(new InputListener() {
			public boolean touchDown (InputEvent event, float x, float y, int pointer, int button) {
				return true;
			}
			public void touchUp (InputEvent event, float x, float y, int pointer, int button) {
				settingsSwitch.switchOff();
				Common.screenManager.setSettingsScreen();
			}
		});
		
		//Next row
		table.row();
		
		//Calibration button
		final SwitchWidget calibrateSwitch = new SwitchWidget(new Texture(Gdx.files.internal("data/meterScreen/images/calib.png")));
		table.add(calibrateSwitch);
		calibrateSwitch.addListener(new InputListener() {
			public boolean touchDown (InputEvent event, float x, float y, int pointer, int button) {
				return true;
			}
			public void touchUp (InputEvent event, float x, float y, int pointer, int button) {
				// Resetting the count gives the overlay a full run; render stops calibration once
				// the count passes EXIT_REQUEST_SECONDS.
				calibrateSwitch.switchOff();
				Common.accListener.startCalibrating();
				calibTimeCount = 0;
			}
		});
		
		return table;
	}
	
	//Build central table
	private Actor buildCentralTable() {
		//Create table
		Table table = new Table();
		
		return table;
	}
	
	//Build top panel
	private Actor buildTopTable() {
		//create table
		Table table = new Table();
		table.setDebug(false);
		
		//Build speed history widget
		SpeedHistoryWidget speedHistoryWidget = new SpeedHistoryWidget();
		// The two history widgets expand to share the free width on either side of the speed
		// widget, which keeps its preferred size, with 20dp gaps around it.
		table.add(speedHistoryWidget).expandX().fill().spaceRight(Um.getPixels("20dp"));
		
		//Build current speed widget
		SpeedWidget speedWidget = new SpeedWidget();
		table.add(speedWidget);
		
		//Build acceleration history widget
		AccelerationHistoryWidget accelerationHistoryWidget = new AccelerationHistoryWidget();
		table.add(accelerationHistoryWidget).expandX().fill().spaceLeft(Um.getPixels("20dp"));

		return table;
	}

	//ManagedScreen overrides
	
	@Override
	public void show() {
		// Catching the back key keeps the platform from handling BACK itself, so keyDown below
		// decides what it does.
		Gdx.input.setCatchBackKey(true);
		// The key processor comes first in the multiplexer, so BACK is consumed before the stage
		// sees it; every other event returns false and falls through to the stage widgets.
		Gdx.input.setInputProcessor(new InputMultiplexer(new InputProcessor() {

			@Override
			public boolean keyDown(int keycode) {
				boolean retVal = false;
				if (keycode == Input.Keys.BACK) {
					// Example: BACK at t=0 sets the timer to 3, render drains it by delta, a
					// second BACK at t=2 quits, but a press at t=4 finds the timer at or below
					// zero and starts a new window.
					if (exitRequested && (exitRequestTimer > 0)) {
						Common.app.quit();
					} else {
						exitRequested = true;
						exitRequestTimer = EXIT_REQUEST_SECONDS;
					}
					retVal = true;
				}
				return retVal;
			}

			@Override
			public boolean keyUp(int keycode) {	return false; }
			@Override
			public boolean keyTyped(char character) { return false; }
			@Override
			public boolean touchDown(int screenX, int screenY, int pointer, int button) { return false; }
			@Override
			public boolean touchUp(int screenX, int screenY, int pointer, int button) { return false; }
			@Override
			public boolean touchDragged(int screenX, int screenY, int pointer) { return false; }
			@Override
			public boolean mouseMoved(int screenX, int screenY) { return false; }
			@Override
			public boolean scrolled(float amountX, float amountY) { return false; }
			
		}, stage));
	}

	@Override
	public void render(float delta) {

		float screenW = Gdx.graphics.getWidth();
		float screenH = Gdx.graphics.getHeight();
		
		//compute calibration message font
		if (calibTextWidth == 0) {
			FreeTypeFontGenerator generator = new FreeTypeFontGenerator(Gdx.files.internal("data/meterScreen/fonts/speed/Need for Font.ttf"));
			FreeTypeFontParameter parameter = new FreeTypeFontParameter();
			int fontSize = 2;
			float textWidth = 0;
			float textHeight = 0;
			BitmapFont tmpFont = null;
			// The loop grows the font 5 points at a time until the text reaches 90% of the screen
			// width, then keeps the size from the step before, so the message always fits. Sizes
			// run 2, 7, 12 and so on; if size 52 first passes 90%, the 47 font is kept. Fonts from
			// discarded steps are disposed.
			do {
				calibTextWidth = textWidth;
				calibTextHeight = textHeight;
				if (calibFont != null)
					calibFont.dispose();
				calibFont = tmpFont;
				parameter.size = fontSize;
				tmpFont = generator.generateFont(parameter);
				gliphLayout.setText(tmpFont, calibText);
				textWidth = gliphLayout.width;
				textHeight = gliphLayout.height;
				fontSize += 5;
			} while (textWidth < screenW * 0.9);
			tmpFont.dispose();
			generator.dispose();
		}

		//compute exit message font
		if (exitTextWidth == 0) {
			FreeTypeFontGenerator generator = new FreeTypeFontGenerator(Gdx.files.internal("data/meterScreen/fonts/speed/Need for Font.ttf"));
			FreeTypeFontParameter parameter = new FreeTypeFontParameter();
			int fontSize = 2;
			float textWidth = 0;
			float textHeight = 0;
			BitmapFont tmpFont = null;
			do {
				exitTextWidth = textWidth;
				exitTextHeight = textHeight;
				if (exitFont != null)
					exitFont.dispose();
				exitFont = tmpFont;
				parameter.size = fontSize;
				tmpFont = generator.generateFont(parameter);
				gliphLayout.setText(tmpFont, exitText);
				textWidth = gliphLayout.width;
				textHeight = gliphLayout.height;
				fontSize += 5;
			} while (textWidth < screenW * 0.9);
			tmpFont.dispose();
			generator.dispose();
		}

		//Set/unset GPS buttone depending on GPS availabillity flag 
		if (Gps.available) {
			if (gpsSwitch.isOff())
				gpsSwitch.switchOn();
		} else {
			if (gpsSwitch.isOn())
				gpsSwitch.switchOff();
		}
		
		//Set recorder switch state depending on recording status
		if (Common.recorder.isStarted() && recorderSwitch.isOff())
			recorderSwitch.switchOn();
		if (!Common.recorder.isStarted() && recorderSwitch.isOn())
			recorderSwitch.switchOff();

		//Update tire stress calculator
		Common.tireStress.update(delta);
		
		//Set view port
		Gdx.gl.glViewport(0, 0, (int)screenW, (int)screenH);

		//Clear screen
		Gdx.gl.glClearColor(0, 0, 0, 1);
		// Only the color buffer is cleared; the background then covers the whole screen.
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

		//Draw background image
		spriteBatch.setProjectionMatrix(camera.combined);
		spriteBatch.begin();
		// The background is stretched to the full screen size without keeping its aspect ratio.
		spriteBatch.draw(backgroundTexture, 0, 0, screenW, screenH);
		spriteBatch.end();
		
		//Draw widgets
		stage.getViewport().setCamera(camera);
		// act runs before draw so widget updates for this frame's delta show in the same frame.
		stage.act(delta);
		stage.draw();
		
		//Draw calibration message
		if (Common.accListener.isCalibrating()) {
			// Calibration ends itself once more than EXIT_REQUEST_SECONDS (3) have accumulated;
			// the overlay is still drawn on that last frame.
			calibTimeCount += delta;
			if (calibTimeCount > EXIT_REQUEST_SECONDS)
				Common.accListener.stopCalibrating();
			
			//Draw translucent back panel
			Gdx.gl.glEnable(GL20.GL_BLEND);
			// Blending lets the 0.7-alpha black rectangle dim the widgets beneath instead of
			// hiding them.
			Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
			shapeRenderer.setProjectionMatrix(camera.combined);
			shapeRenderer.begin(ShapeType.Filled);
			shapeRenderer.setColor(0, 0, 0, 0.7f);
			shapeRenderer.rect(0, 0, screenW, screenH);
			shapeRenderer.end();
			Gdx.gl.glDisable(GL20.GL_BLEND);

			//Draw message
			calibFont.setColor(Color.WHITE);
			spriteBatch.setProjectionMatrix(camera.combined);
			spriteBatch.begin();
			float tx = (screenW - calibTextWidth) / 2;
			// BitmapFont draws downward from y, so adding the height centers the text vertically;
			// for a 1080 screen and height 60, ty is 570 and the glyphs span 510 to 570.
			float ty = (screenH - calibTextHeight) / 2  + calibTextHeight;
			calibFont.draw(spriteBatch, calibText, tx, ty);
			spriteBatch.end();
		}
		
		//Draw exit message
		if (exitRequested && (exitRequestTimer > 0)) {
			// The timer only drains while the overlay shows; once it reaches zero or below, the
			// overlay stops and the next BACK re-arms instead of quitting.
			exitRequestTimer -= delta;
			
			//Draw translucent back panel
			Gdx.gl.glEnable(GL20.GL_BLEND);
			Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
			shapeRenderer.setProjectionMatrix(camera.combined);
			shapeRenderer.begin(ShapeType.Filled);
			shapeRenderer.setColor(0, 0, 0, 0.7f);
			shapeRenderer.rect(0, 0, screenW, screenH);
			shapeRenderer.end();
			Gdx.gl.glDisable(GL20.GL_BLEND);

			//Draw message
			exitFont.setColor(Color.WHITE);
			spriteBatch.setProjectionMatrix(camera.combined);
			spriteBatch.begin();
			float tx = (screenW - exitTextWidth) / 2;
			float ty = (screenH - exitTextHeight) / 2  + exitTextHeight;
			exitFont.draw(spriteBatch, exitText, tx, ty);
			spriteBatch.end();
		}
	}

	@Override
	public void resize(int width, int height) {
		this.camera.viewportWidth = width;
		this.camera.viewportHeight = height;
		this.camera.update();
		// Passing true recenters the shared camera at half the new size, keeping the bottom-left
		// origin that the background and overlay draws assume.
		this.stage.getViewport().update(width, height, true);
	}

	@Override
	public void pause() { }

	@Override
	public void resume() { }

	@Override
	public void hide() { }

	@Override
	public void dispose() {
		// The null checks also cover the overlay fonts, which exist only after the first render
		// frame.
		if (stage != null)
			stage.dispose();
		if (spriteBatch != null)
			spriteBatch.dispose();
		if (shapeRenderer != null)
			shapeRenderer.dispose();
		if (backgroundTexture != null)
			backgroundTexture.dispose();
		if (calibFont != null)
			calibFont.dispose();
		if (exitFont != null)
			exitFont.dispose();
	}
}
