/*
 * Shows a terminal error display: red-to-yellow triangles rise from the bottom edge behind a
 * centred "FATAL ERROR" title and a grey subtitle, and any touch quits the application. show()
 * builds both fonts from one FreeType generator, measures the texts, scales the particle settings
 * to the screen, clears the particle set and installs the touch handler. render() draws with
 * fontBig, so it needs show() to have run first. Each frame, render() emits a burst of particles
 * when the pause has elapsed, ages, moves and removes them, then draws the texts on top.
 */
package com.raldalor.apps.geemeter.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator.FreeTypeFontParameter;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;

public class FatalErrorScreen implements Screen {
	// RENDERERS
	private ShapeRenderer shapeRenderer = new ShapeRenderer();
	private SpriteBatch spriteBatch = new SpriteBatch();

	// PARTICLES DATA
	private float numberOfParticles = 100000;

	/**
	 * Minimum seconds between emission bursts, compared against now - lastEmissionTime.
	 */
	private float emissionPause = 0.01f;

	/**
	 * Particles added per burst; show() also divides the screen width by it to size particles.
	 */
	private int parallelEmissions = 100;

	/**
	 * Base lifetime; each particle gets between 20% and 100% of it, i.e. 0.6 to 3 seconds.
	 */
	private float particleTTL = 3; // in Seconds

	/**
	 * Replaced in show() by half the screen height over particleTTL.
	 */
	private float particleSpeed = 1;	// Px/Sec

	private float particleSize = 1;	// Px

	private float particleSineAmount = 1; // Px

	/**
	 * Shared sway frequency; particles differ only by their random phase.
	 */
	private float particleSineFreq = 0.2f;	// Hz

	// TEXTS
	private BitmapFont fontBig = null;

	private BitmapFont fontSmall = null;

	/**
	 * One layout reused to measure both texts in show().
	 */
	private GlyphLayout gliphLayout = null;

	private float titleWidth = 0;

	private float titleHeight = 0;

	private String titleText = "";

	private float subTitleWidth = 0;

	private float subTitleHeight = 0;

	private String subTitleText = "";

	// RUNTIME DATA
	private HashSet<Particle> particles = new HashSet<Particle>();
	
	/**
	 * Seconds accumulated from render deltas since the last show().
	 */
	private float now = 0;
	
	private float lastEmissionTime = 0;
	
	private Random rand = new Random();

	// SCREEN IMPLEMENTATION
	@Override
	public void show() {
		float w = Gdx.graphics.getWidth();
		float h = Gdx.graphics.getHeight();

		// A second show replaces the fonts of the first.
		if (fontBig != null) {
			fontBig.dispose();
			fontSmall.dispose();
		}
		FreeTypeFontGenerator generator = new FreeTypeFontGenerator(
				Gdx.files.internal("data/meterScreen/fonts/speed/Need for Font.ttf"));
		FreeTypeFontParameter parameter = new FreeTypeFontParameter();
		// Title font is 10% of the screen height, e.g. h = 800 gives 80 px and a 40 px subtitle
		// font.
		parameter.size = (int) (h * 0.1f);
		fontBig = generator.generateFont(parameter);
		parameter.size = parameter.size / 2;
		fontSmall = generator.generateFont(parameter);
		// Safe to release here because the fonts were already generated from it.
		generator.dispose();
		gliphLayout = new GlyphLayout();

		titleText = "FATAL ERROR";
		gliphLayout.setText(fontBig, titleText);
		titleWidth = gliphLayout.width;
		titleHeight = gliphLayout.height;

		subTitleText = "someting bad occurred...";
		gliphLayout.setText(fontSmall, subTitleText);
		subTitleWidth = gliphLayout.width;
		subTitleHeight = gliphLayout.height;

		// Preset some particle parameters
		particleSize = w / (parallelEmissions / 2);
		particleSineAmount = w / parallelEmissions;
		// E.g. h = 800 and TTL 3 give about 133 px/s as the starting speed.
		particleSpeed = (h / 2) / particleTTL;

		// Resetting here makes a later show() restart the effect from an empty screen.
		particles.clear();
		lastEmissionTime = 0;
		now = 0;
		
		Gdx.input.setInputProcessor(new InputProcessor() {
			@Override
			public boolean touchUp(int screenX, int screenY, int pointer,
					int button) {
				return false;
			}
			@Override
			public boolean touchDragged(int screenX, int screenY, int pointer) {
				return false;
			}
			@Override
			public boolean touchDown(int screenX, int screenY, int pointer,
					int button) {
				// Any touch ends the application; every other input event returns false and is
				// left unhandled.
				Gdx.app.exit();
				return true;
			}
			@Override
			public boolean scrolled(float amountX, float amountY) {
				return false;
			}
			@Override
			public boolean mouseMoved(int screenX, int screenY) {
				return false;
			}
			@Override
			public boolean keyUp(int keycode) {
				return false;
			}
			@Override
			public boolean keyTyped(char character) {
				return false;
			}
			@Override
			public boolean keyDown(int keycode) {
				return false;
			}
		});
	}

	@Override
	public void render(float delta) {
		// Query SCREEN data
		float w = Gdx.graphics.getWidth();
		float h = Gdx.graphics.getHeight();

		// Update running time
		now += delta;
		
		// Clean background
		Gdx.gl.glClearColor(0, 0, 0, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
				
		// Only if FPS is coherent
		if (Gdx.graphics.getFramesPerSecond() != 0){
			// Emit particles
			if (now - lastEmissionTime > emissionPause){
				// The burst stops early once the set holds numberOfParticles entries.
				for (int i=0; i<parallelEmissions && particles.size()<numberOfParticles; i++){
					lastEmissionTime = now;
					
					// Generate a new particle with some randomization
					Particle particle = new Particle();
					particles.add(particle);
					particle.x = rand.nextFloat() * w;
					particle.y = 0;
					particle.size = particleSize;
					float variation = 0.8f;
					// With variation 0.8 the result is 0.2·TTL + r·0.8·TTL, so for r = 0.5 the
					// lifetime is 0.6 + 1.2 = 1.8 s.
					particle.ttl = particleTTL * (1-variation) + (particleTTL * (rand.nextFloat() * variation)) ;
					particle.speed = particleSpeed * (1-variation) + (particleSpeed * (rand.nextFloat()*variation));
					// A random phase in 0..2π keeps particles from swaying in step.
					particle.phase = (float) (rand.nextFloat()*2*Math.PI);
				}
			}

			// Update particles
			shapeRenderer.begin(ShapeType.Filled);
			// Blending lets the falling alpha make older particles translucent.
			Gdx.gl.glEnable(GL20.GL_BLEND);
			Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
			// An explicit iterator allows removing expired particles during the pass.
			Iterator<Particle> itr = particles.iterator();
			while (itr.hasNext()){
				Particle particle = itr.next();
				particle.time += delta;
				if (particle.time > particle.ttl){
					itr.remove();
					continue;
				}

				// Move the particle vertically and horizontally (sine curve)
				float pSpeed = (particle.speed - (particle.speed*0.75f)/particle.ttl * particle.time);
				particle.y += pSpeed * delta ;
				// Green goes from 0 to 1 over the lifetime, turning red into yellow, while alpha
				// drops from 1 to 0.5.
				float colorGreen = (1/particle.ttl) * particle.time;
				float alpha = 1f - (0.5f/particle.ttl) * particle.time;
				particle.color.set(1, colorGreen, 0, alpha);
				shapeRenderer.setColor(particle.color);
				// Sway amplitude shrinks linearly to zero at the end of life.
				float thisParticleSineAmount = particleSineAmount - (particleSineAmount/particle.ttl * particle.time);
				float p1x = particle.x + 
						(float) (thisParticleSineAmount * 
								Math.sin(2*Math.PI*particleSineFreq*now + particle.phase));
				float p1y = particle.y;
				// The tip is at (p1x, p1y) with a base of width size one size below it.
				float p2x = p1x - particle.size/2;
				float p2y = p1y - particle.size;
				float p3x = p1x + particle.size/2;
				float p3y = p1y - particle.size;
				shapeRenderer.triangle(p1x, p1y, p2x, p2y, p3x, p3y);
				
				// Resize the particle
				particle.size = particleSize - particleSize/particle.ttl * particle.time;
			}
			shapeRenderer.end();
			Gdx.gl.glDisable(GL20.GL_BLEND);
			spriteBatch.begin();
			// The title sits one title height below the top; the subtitle sits a further title
			// height plus subtitle height lower.
			float ty = h - titleHeight;
			float tx = (w - titleWidth) / 2;
			fontBig.setColor(0.7f, 0.0f, 0.0f, 1);
			fontBig.draw(spriteBatch, titleText, tx, ty);
			ty -= titleHeight + subTitleHeight;
			tx = (w - subTitleWidth) / 2;
			fontSmall.setColor(0.5f, 0.5f, 0.5f, 1);
			fontSmall.draw(spriteBatch, subTitleText, tx, ty);
			spriteBatch.end();
		}
	}

	@Override
	public void resize(int width, int height) {
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume() {
	}

	@Override
	public void hide() {
	}

	@Override
	public void dispose() {
		if (shapeRenderer != null) {
			shapeRenderer.dispose();
		}
		if (spriteBatch != null) {
			spriteBatch.dispose();
		}
		if (fontBig != null) {
			fontBig.dispose();
		}
		if (fontSmall != null) {
			fontSmall.dispose();
		}
	}

	// PARTICLE
	class Particle {
		/**
		 * Seconds since emission; the particle is dropped once this exceeds ttl.
		 */
		float time = 0;

		float x = 0;

		float y = 0;

		float size = 0;

		/**
		 * Reused and overwritten every frame through set().
		 */
		Color color = new Color(1,1,1,1);

		float speed = 0;

		float ttl = 0;

		float phase = 0;
	}
}
