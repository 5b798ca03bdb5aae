/*
 * Plays a timed splash image. One texture is scaled to fit and centred, faded in from black over
 * the first second, faded to black from four seconds, and the shared screen manager is asked for
 * the next screen after 6.4 seconds. Timing uses wall-clock milliseconds from the first render
 * after construction or hide(), because hide() resets startTime. The camera is y-down, so the
 * texture is drawn flipped to appear upright.
 */
package com.raldalor.apps.geemeter.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;
import com.raldalor.apps.geemeter.Common;
import com.raldalor.games.common.screens.ManagedScreen;

public class IntroScreen extends ManagedScreen {
	
	private static final long FADE_IN_LENGTH = 1000;
	private static final long FADE_OUT_WHITE_LENGTH = 200;
	private static final long FADE_OUT_BLACK_LENGTH = 1000;
	private static final long FINAL_PAUSE = 2000;
	/**
	 * Fade-out starts at 4000 ms: nothing is drawn for the first 200 ms, then black ramps over
	 * 1000 ms and is full at 5200 ms.
	 */
	private static final long FADE_OUT_TIME = 4000;
	
	/**
	 * -1 means the animation clock has not started yet.
	 */
	private long startTime = -1;
	
	private OrthographicCamera camera = new OrthographicCamera(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
	private SpriteBatch batch;
	private ShapeRenderer shapeRenderer;
	private Texture introTexture;

	public IntroScreen() {
		super(Common.screenManager);
		// true makes y grow downward, matching the flipY argument used when drawing.
		camera.setToOrtho(true, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
	    camera.update();
	    batch = new SpriteBatch();
	    shapeRenderer = new ShapeRenderer();
		introTexture = new Texture(Gdx.files.internal("data/introScreen/feature.jpg"));
		introTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
	}

	@Override
	public void render(float delta) {
		// Handle animation time
		long now = System.currentTimeMillis();
		if (startTime == -1){
			startTime = now;
		}
		long animTime = now - startTime;	// In Millis
		if (animTime > 6400){
			// This check is repeated on every frame past 6400 ms.
			Common.screenManager.nextScreen();
		}
		
		// Center layout
		float sw = Gdx.graphics.getWidth();
		float sh = Gdx.graphics.getHeight();
		float sk = sw/sh;
		float lw = introTexture.getWidth();
		float lh = introTexture.getHeight();
		float scale;
		// Fits the whole image inside the screen, e.g. a 1000x1000 image on a 1920x1080 screen
		// scales by 1.08 to 1080x1080 at x = 420.
		if (lw/lh > sk){
			scale = sw / lw;
		} else {
			scale = sh / lh;
		}
		scale = scale * 1; 
		lw = lw * scale;
		lh = lh * scale;
		float lx = (sw - lw)/2;
		float ly = (sh - lh)/2;
		
		// Clean the screen
		Gdx.gl.glClearColor(0, 0, 0, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		
		// Draw intro image
	    batch.setProjectionMatrix(camera.combined);
	    batch.begin();
	    	// flipY true compensates for the y-down camera.
	    	batch.draw(introTexture, lx, ly, lw, lh, 0, 0, introTexture.getWidth(), introTexture.getHeight(), false, true);
	    batch.end();
		
		// Animate
		if (animTime < FADE_IN_LENGTH){
			fadeIn(animTime);
		}
		if (animTime > FADE_OUT_TIME){
			fadeOut(animTime);
		}
		
	}
	
	private void fadeIn(long time){
		// Enable blending
		Gdx.gl.glEnable(GL20.GL_BLEND);
		Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
				
		// Set the color
		float alpha = 1f - 0.001f * time;
		if (alpha < 0) alpha = 0;
		else if (alpha > 1) alpha = 1;
		
		// Draw the rectangle
	    shapeRenderer.setProjectionMatrix(camera.combined);
	    shapeRenderer.begin(ShapeType.Filled);
	    shapeRenderer.setColor(new Color(0,0,0,alpha));
	    shapeRenderer.rect(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
	    shapeRenderer.end();
	    
	    // Disable blending
	    Gdx.gl.glDisable(GL20.GL_BLEND);
	}

	private void fadeOut(long time){
		// Enable blending
		Gdx.gl.glEnable(GL20.GL_BLEND);
		Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

		// Converts to milliseconds since the fade-out began.
		time = time - FADE_OUT_TIME;
		
		// Fade to black
		if (time > FADE_OUT_WHITE_LENGTH){
			// E.g. 4700 ms overall is 700 ms into the fade-out, giving alpha 0.001 × 500 = 0.5.
			float alpha = 0.001f * (time - FADE_OUT_WHITE_LENGTH);
			if (alpha < 0) alpha = 0;
			else if (alpha > 1) alpha = 1;
			shapeRenderer.setColor(new Color(0,0,0,alpha));
		    shapeRenderer.setProjectionMatrix(camera.combined);
		    shapeRenderer.begin(ShapeType.Filled);
		    shapeRenderer.rect(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		    shapeRenderer.end();
		}
		
		// Disable blending
		Gdx.gl.glDisable(GL20.GL_BLEND);
	}

	@Override
	public void resize(int width, int height) {
		// Rebuilds the projection from the current size so the layout matches after a resize.
		camera.setToOrtho(true, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
	    camera.update();
	}

	@Override
	public void show() {
		// Nothing to do
	}

	@Override
	public void hide() {
		// Restarts the animation the next time this screen renders.
		startTime = -1;
	}

	@Override
	public void pause() {
		// Nothing to do
	}

	@Override
	public void resume() {
		// Nothing to do
	}

	@Override
	public void dispose() {
		if (batch != null) batch.dispose();
		if (shapeRenderer != null) shapeRenderer.dispose();
		if (introTexture != null) introTexture.dispose();
	}

}
