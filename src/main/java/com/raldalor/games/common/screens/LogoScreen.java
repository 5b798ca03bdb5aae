package com.raldalor.games.common.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;
import com.raldalor.games.common.ScreenManager;

/**
 * Screen che mostra il logo. Dura circa 6,4 secondi.
 */
public class LogoScreen implements Screen {
	
	/* Temporizzazioni animazione logo */
	private static final long FADE_IN_LENGTH = 1000; // in ms
	/**
	 * Timeline, for example: fade in over 0-1000 ms, jingle after 1000 ms, white fade over
	 * 4000-4200 ms, black fade over 4200-5200 ms, switch after 6400 ms.
	 */
	private static final long FADE_OUT_BLACK_LENGTH = 1000; // in ms
	private static final long FADE_OUT_TIME = 4000; // in ms
	private static final long FADE_OUT_WHITE_LENGTH = 200; // in ms
	private static final long FINAL_PAUSE = 2000; // in ms
	
	private ScreenManager manager;
	private OrthographicCamera camera;
	private SpriteBatch batch;
	private ShapeRenderer shapeRenderer;
	
	private Sound jingle;
	private Texture logo;
	
	/**
	 * -1 marks "not started"; the first rendered frame sets the start time, and hide() sets it
	 * back to -1.
	 */
	private long startTime = -1;
	private boolean jinglePlayed = false;
	
	/**
	 * Crea lo LogoScreen
	 * @param manager ScreenManager
	 */
	public LogoScreen(ScreenManager manager) {
		this.manager = manager;
		
		this.camera = new OrthographicCamera(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		// A y-down camera: the origin is at top-left, which is why the logo is drawn with flipY
		// set to true.
		this.camera.setToOrtho(true, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		this.camera.update();
		
		this.batch = new SpriteBatch();
		this.shapeRenderer = new ShapeRenderer();
		
		this.jingle = Gdx.audio.newSound(Gdx.files.internal("data/common/raldalor_jingle.wav"));
		this.logo = new Texture(Gdx.files.internal("data/common/raldalor_logo.png"));
		this.logo.setFilter(TextureFilter.Linear, TextureFilter.Linear);
	}
	
	/**
	 * Disegna lo LogoScreen svolgendo questi compiti:
	 * 0 - manda in esecuzione il jingle al termine del fadein;
	 * 1 - setta il colore bianco sullo sfondo della finestra;
	 * 2 - disegna il logo della società di sviluppo;
	 * 3 - se serve, disegna il fadein iniziale;
	 * 4 - se serve, disegna il fadeout finale;
	 * 5 - manda alla schermata successiva quando necessario.
	 */
	@Override
	public void render(float delta) {
		
		//
		// Task 0: manda in esecuzione il jingle al termine del fadein
		//
		
		long now = System.currentTimeMillis();
		if (startTime == -1) {
			startTime = now;
		}
		
		// Wall-clock time is used, not the delta, so the timeline keeps advancing even while
		// frames are slow or paused.
		long animTime = now - startTime;
		
		if (!jinglePlayed && animTime > FADE_IN_LENGTH) {
			jinglePlayed = true;
			jingle.play();
		}
		
		// The switch time is the literal 6400, not FADE_OUT_TIME plus the white and black fade
		// lengths plus FINAL_PAUSE, which would give 7200. This is checked before drawing, so once
		// it is crossed nextScreen is requested on every frame until the screen is hidden.
		if (animTime > 6400) {
			manager.nextScreen();
		}
		
		//
		// Facciamo lo scaling del logo.
		//
		
		float sw = Gdx.graphics.getWidth();
		float sh = Gdx.graphics.getHeight();
		float sk = sw / sh;
		float lw = logo.getWidth();
		float lh = logo.getHeight();
		
		float scale;
		// The scale fits the logo by its limiting side: a wider-than-screen aspect ratio scales by
		// width, otherwise by height. It is then reduced to 80%, leaving a margin.
		if ((lw / lh) > sk) {
			scale = sw / lw;
		} else {
			scale = sh / lh;
		}
		scale *= 0.8f;
		
		float nlw = lw * scale;
		float nlh = lh * scale;
		
		// The logo is centred; for example, with sw 800 and nlw 640, lx is 80.
		float lx = (sw - nlw) / 2f;
		float ly = (sh - nlh) / 2f;
		
		//
		// Task 1: setta il colore bianco sullo sfondo della finestra;
		//
		
		Gdx.gl.glClearColor(1.0f, 1.0f, 1.0f, 1.0f); // setto il colore bianco
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT); // pulisco il buffer di colore

		//
		// Task 2: disegna il logo della società di sviluppo;
		//
		
		batch.setProjectionMatrix(camera.combined);
		batch.begin();
		// The source size is the full texture, cast to int pixels; flipY compensates for the
		// y-down camera.
		batch.draw(logo, lx, ly, nlw, nlh, 0, 0, (int) lw, (int) lh, false, true);
		batch.end();
		
		//
		// Task 3: disegna il fadein iniziale;
		//
		if (animTime < FADE_IN_LENGTH) {
			fadeIn(animTime);
		}
		
		//
		// Task 4: se serve, disegna il fadeout finale;
		//
		if (animTime > FADE_OUT_TIME) {
			fadeOut(animTime);
		}
		
	}
	
	/**
	 * Disegna l'effetto di fadein iniziale.
	 * @param animTime tempo totale di animazione del logo
	 */
	private void fadeIn(long animTime) {
	
		Gdx.gl.glEnable(GL20.GL_BLEND);
		Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
		
		// A white overlay going from opaque to clear; at 250 ms, alpha is 0.75.
		float alpha = 1f - (1f / FADE_IN_LENGTH) * animTime;
		if (alpha < 0) alpha = 0;
		else if (alpha > 1) alpha = 1;
		
		shapeRenderer.setProjectionMatrix(camera.combined);
		shapeRenderer.begin(ShapeType.Filled);
		shapeRenderer.setColor(new Color(1, 1, 1, alpha));
		shapeRenderer.rect(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		shapeRenderer.end();
		
		Gdx.gl.glDisable(GL20.GL_BLEND);
		
	}
	
	/**
	 * Disegna l'effetto di fadeout finale.
	 * @param animTime tempo totale di animazione del logo
	 */
	private void fadeOut(long animTime) {
		
		Gdx.gl.glEnable(GL20.GL_BLEND);
		Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
		
		// fadeTime is the number of milliseconds since the fade-out began; it is always positive
		// here, because the caller checks animTime > FADE_OUT_TIME.
		long fadeTime = animTime - FADE_OUT_TIME;
		
		//
		// White fadeout
		//
		float alpha = 1f / FADE_OUT_WHITE_LENGTH * fadeTime;
		if (alpha < 0) alpha = 0;
		else if (alpha > 1) alpha = 1;
		
		shapeRenderer.setProjectionMatrix(camera.combined);
		shapeRenderer.begin(ShapeType.Filled);
		shapeRenderer.setColor(new Color(1, 1, 1, alpha));
		shapeRenderer.rect(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		shapeRenderer.end();
		
		//
		// Black fadeout
		//
		if (fadeTime > FADE_OUT_WHITE_LENGTH) {
			// The black fade starts only after the white fade is complete; at fadeTime 700, alpha
			// is 0.5.
			alpha = 1f / FADE_OUT_BLACK_LENGTH * (fadeTime - FADE_OUT_WHITE_LENGTH);
			if (alpha < 0) alpha = 0;
			else if (alpha > 1) alpha = 1;
			
			shapeRenderer.setColor(new Color(0, 0, 0, alpha));
			shapeRenderer.setProjectionMatrix(camera.combined);
			shapeRenderer.begin(ShapeType.Filled);
			shapeRenderer.rect(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
			shapeRenderer.end();
		}
		
		Gdx.gl.glDisable(GL20.GL_BLEND);
		
	}

	/**************************************************************************************************
	 * ALTRI METODI FORZATI
	 **************************************************************************************************/
	
	@Override
	public void resize(int width, int height) {
		// The camera is rebuilt from the current graphics size, not from the width and height
		// parameters.
		camera.setToOrtho(true, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		camera.update();
	}

	@Override
	public void show() {
	}

	@Override
	public void hide() {
		// Hiding rewinds the animation so that a later show replays it, including the jingle.
		startTime = -1;
		jinglePlayed = false;
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume() {
	}

	@Override
	public void dispose() {
		batch.dispose();
		shapeRenderer.dispose();
		
		jingle.dispose();
		logo.dispose();
	}
	
}
