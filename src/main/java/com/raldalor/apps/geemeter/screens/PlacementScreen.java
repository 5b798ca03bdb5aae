/*
 * Shows a placement picture with an instruction line at the top and a tap prompt at the bottom
 * right. A tap anywhere plays a click, vibrates, moves the screen manager to its next screen and
 * starts calibration on Common.accListener. The constructor loads the image, sound and texts and
 * sizes both fonts once from the screen width at that moment. render rescales the picture each
 * frame to cover the screen and places the texts using the stored sizes. resize resets the camera
 * so that 0,0 is the bottom-left corner, which all drawing coordinates rely on.
 */
package com.raldalor.apps.geemeter.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.audio.Sound;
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
import com.raldalor.apps.geemeter.Common;
import com.raldalor.games.common.screens.ManagedScreen;
import com.raldalor.utils.Messages;

public class PlacementScreen extends ManagedScreen {

	//Internal members
	private GlyphLayout			gliphLayout = null;
	private BitmapFont			topFont = null;
	private BitmapFont			bottomFont = null;
	/**
	 * Measured size of each text at its chosen font size, read by render to position the text.
	 */
	private float					topTextWidth = 0;
	private float					topTextHeight = 0;
	private float					bottomTextWidth = 0;
	private float					bottomTextHeight = 0;
	private String					topText = "";
	private String					bottomText = "";
	private Sound					switchSound = null;
	private OrthographicCamera	camera = null;
	private SpriteBatch			batch;
	private Texture				placementTexture;
	private Sprite					placementSprite;

	//Constructor
	public PlacementScreen() {
		super(Common.screenManager);

		//create camera
		camera = new OrthographicCamera(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		camera.update();
		
		//create sprite batch for image
		batch = new SpriteBatch();

		//load image texture and sprite
		placementTexture = new Texture(Gdx.files.internal("data/placementScreen/images/placement.jpg"));
		placementTexture.setFilter(TextureFilter.Linear, TextureFilter.Linear);
		placementSprite = new Sprite(placementTexture);
		placementSprite.flip(false, false);

		//create switch sound
		switchSound = Gdx.audio.newSound(Gdx.files.internal("data/common/sounds/switch.wav"));
		
		//Get text and create font
		this.topText = Messages.get("PLACEMENT_INSTRUCTIONS").toUpperCase();
		this.bottomText = Messages.get("TAP_TO_CONTINUE").toUpperCase();
		
		//create gliph layout for text
		this.gliphLayout = new GlyphLayout();

		//Create font from speed fonts
		FreeTypeFontGenerator generator = new FreeTypeFontGenerator(Gdx.files.internal("data/meterScreen/fonts/speed/Need for Font.ttf"));
		FreeTypeFontParameter parameter = new FreeTypeFontParameter();
		int fontSize = 2;
		float textWidth = 0;
		float textHeight = 0;
		BitmapFont tmpFont = null;
		// Font sizes step 2, 7, 12 and so on until the top text reaches 90% of the screen width;
		// topFont keeps the font from the step before, and fonts from discarded steps are
		// disposed.
		do {
			this.topTextWidth = textWidth;
			this.topTextHeight = textHeight;
			if (this.topFont != null)
				this.topFont.dispose();
			this.topFont = tmpFont;
			parameter.size = fontSize;
			tmpFont = generator.generateFont(parameter);
			this.gliphLayout.setText(tmpFont, this.topText);
			textWidth = this.gliphLayout.width;
			textHeight = this.gliphLayout.height;
			fontSize += 5;
		} while (textWidth < Gdx.graphics.getWidth() * 0.9);
		tmpFont.dispose();

		fontSize = 2;
		textWidth = 0;
		textHeight = 0;
		tmpFont = null;
		// The tap prompt runs the same search against half the screen width, so it stops at the
		// last size under 50%.
		do {
			this.bottomTextWidth = textWidth;
			this.bottomTextHeight = textHeight;
			if (this.bottomFont != null)
				this.bottomFont.dispose();
			this.bottomFont = tmpFont;
			parameter.size = fontSize;
			tmpFont = generator.generateFont(parameter);
			this.gliphLayout.setText(tmpFont, this.bottomText);
			textWidth = this.gliphLayout.width;
			textHeight = this.gliphLayout.height;
			fontSize += 5;
		} while (textWidth < Gdx.graphics.getWidth() / 2);
		tmpFont.dispose();
		generator.dispose();
	}

	//Overrides
	
	@Override
	public void render(float delta) {

		float screenW = Gdx.graphics.getWidth();
		float screenH = Gdx.graphics.getHeight();
		float screenAspect = screenW / screenH;
		float textureW = this.placementTexture.getWidth();
		float textureH = this.placementTexture.getHeight();
		float zoom;
		// The picture is scaled to cover the screen, matching the side that would otherwise leave
		// a gap. Example: a 1000x1000 texture on a 1920x1080 screen has aspect 1 < 1.78, so zoom
		// is 1.92 and the sprite is 1920x1920.
		if ((textureW / textureH) < screenAspect)
			zoom = screenW / textureW;
		else
			zoom = screenH / textureH;
			
		float spriteW = textureW * zoom;
		float spriteH = textureH * zoom;
		// Offsets turn negative when the sprite is larger than the screen, cropping it equally; in
		// the example above spriteY is -420.
		float spriteX = (screenW - spriteW) / 2;
		float spriteY = (screenH - spriteH) / 2;
		placementSprite.setSize(spriteW, spriteH);
		placementSprite.setPosition(spriteX, spriteY);
		
		Gdx.gl.glClearColor(0, 0, 0, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

		batch.setProjectionMatrix(camera.combined);
		batch.begin();
		placementSprite.draw(batch);
		float tx = (Gdx.graphics.getWidth() - this.topTextWidth) / 2;
		// Because text is drawn downward from y, subtracting the height leaves a gap of one text
		// height under the top edge.
		float ty = Gdx.graphics.getHeight() - this.topTextHeight;
		topFont.setColor(Color.WHITE);
		topFont.draw(batch, this.topText, tx, ty);
		
		// The right margin equals the text height; with height 40, width 500 and a 1920 screen, tx
		// is 1380 and the glyphs span y 20 to 60.
		tx = Gdx.graphics.getWidth() - this.bottomTextWidth - this.bottomTextHeight;
		ty = this.bottomTextHeight * 1.5f;
		bottomFont.setColor(Color.WHITE);
		bottomFont.draw(batch, this.bottomText, tx, ty);
		batch.end();
	}

	@Override
	public void resize(int width, int height) {
		// Resets the camera to a y-up projection with its origin at the bottom-left, sized from
		// Gdx.graphics rather than the passed arguments.
		camera.setToOrtho(false, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		camera.update();
	}

	@Override
	public void show() {
		Gdx.input.setInputProcessor(new InputAdapter() {
			@Override
			public boolean touchUp(int screenX, int screenY, int pointer, int button) {
				// Order on tap: click sound, 100 ms vibration, switch to the next screen, then
				// calibration is started.
				switchSound.play();
				Gdx.input.vibrate(100);
				Common.screenManager.nextScreen();
				Common.accListener.startCalibrating();
				return true;
			}
		});
	}

	@Override
	public void hide() { }

	@Override
	public void pause() { }

	@Override
	public void resume() { }

	@Override
	public void dispose() {
		// Each resource is disposed only if it was created, since the constructor builds all of
		// them.
		if (batch != null)
			batch.dispose();
		if (placementTexture != null)
			placementTexture.dispose();
		if (topFont != null)
			topFont.dispose();
		if (bottomFont != null)
			bottomFont.dispose();
		if (switchSound != null)
			switchSound.dispose();
	}
}
