package com.raldalor.games.common.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;
import com.raldalor.games.common.ScreenManager;

/**
 * Classe abstract indicante una generica Screen con effetto fading.
 */
public abstract class FadingScreen extends ManagedScreen {
	
	/**
	 * The batch is created here and disposed with the screen, but render never draws with it; only
	 * shapeRenderer draws the fade.
	 */
	private SpriteBatch batch;
	private ShapeRenderer shapeRenderer;
	
	/**
	 * Fade durations are in seconds, the same unit as the delta passed to render.
	 */
	private float fadeInLength = 0f;
	private float fadeOutLength = 0f;
	
	/**
	 * Both flags are false until show() calls startFadeIn; startFadeOut clears fadingIn, so the
	 * two never run together.
	 */
	private boolean fadingIn = false;
	private boolean fadingOut = false;
	
	private float fadeInTime = 0f;
	private float fadeOutTime = 0f;
	
	/**
	 * Target for the fade-out; null means the manager's default next screen. show() resets it to
	 * null on every entry.
	 */
	private Screen nextScreen = null;

	/**
	 * Crea una FadingScreen con fadeInLength e fadeOutLength ai valori di default.
	 * @param screenManager
	 */
	public FadingScreen(ScreenManager screenManager) {
		super(screenManager);
		// Default durations are 0.5 s for fade in and 0.5 s for fade out.
		init(0.5f, 0.5f);
	}

	/**
	 * Crea una Screen con una durata di fading esplicitata.
	 * @param screenManager
	 * @param fadeInTime durata del fadein, in secondi
	 * @param fadeOutTime durata del fadeout, in secondi
	 */
	public FadingScreen(ScreenManager screenManager, float fadeInTime, float fadeOutTime) {
		super(screenManager);
		init(fadeInTime, fadeOutTime);
	}

	/**
	 * Inizializza i parametri mancanti per l'effetto fading.
	 * @param fadeInLength tempo necessario alla transizione di ingresso nella schermata, in secondi
	 * @param fadeoOutLength tempo necessario alla transizione di uscita della schermata, in secondi
	 */
	private void init(float fadeInLength, float fadeoOutLength) {
		this.fadeInLength = fadeInLength;
		this.fadeOutLength = fadeoOutLength;
		
		this.fadingIn = false;
		this.fadingOut = false;
		this.fadeInTime = 0f;
		this.fadeOutTime = 0f;
		
		// GL resources are allocated here, so the constructor must run on the thread that owns the
		// GL context.
		this.batch = new SpriteBatch();
		this.shapeRenderer = new ShapeRenderer();
	}
	
	/**
	 * Disegna la Screen per il frame
	 * @param delta numero di secondi dall'ultimo frame renderizzato
	 */
	@Override
	public void render(float delta) {
		// The subclass content is drawn first so that the fade quad, drawn after it, blends on
		// top.
		_render(delta);
		
		if (fadingIn) fadeIn(delta);
		if (fadingOut) fadeOut(delta);
	}

	/**
	 * Renderizza l'effetto fadeout.
	 * @param delta
	 */
	private void fadeOut(float delta) {
		
		Gdx.gl.glEnable(GL20.GL_BLEND);
		Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
		
		fadeOutTime += delta;
		// alpha grows linearly; with fadeOutLength 0.5 and fadeOutTime 0.25 it is 0.5. A length of
		// zero gives Infinity, so the switch happens on the first frame.
		float alpha = (1f / fadeOutLength) * fadeOutTime;
		
		// The switch fires only once, because fadingOut is cleared before the next frame; the
		// black quad is still drawn at full alpha on this frame.
		if (alpha > 1) {
			alpha = 1f;
			fadingOut = false;
			
			// super is required here: this class overrides nextScreen() to start the fade, so
			// calling it unqualified would restart the fade instead of switching screens.
			if (nextScreen == null)
				super.nextScreen();
			else
				super.nextScreen(nextScreen);
		}
		
		// A new Color is allocated every fading frame.
		shapeRenderer.setColor(new Color(0, 0, 0, alpha));
		shapeRenderer.begin(ShapeType.Filled);
		shapeRenderer.rect(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		shapeRenderer.end();
		
		Gdx.gl.glDisable(GL20.GL_BLEND);
	}

	/**
	 * Renderizza l'effetto fadein.
	 * @param delta
	 */
	private void fadeIn(float delta) {
		
		Gdx.gl.glEnable(GL20.GL_BLEND);
		Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
		
		fadeInTime += delta;
		// For example, with a length of 0.5 and 0.1 s elapsed, alpha is 0.2; it is then inverted,
		// so the black overlay starts opaque and clears.
		float alpha = (1f / fadeInLength) * fadeInTime;
		
		if (alpha > 1) {
			alpha = 1f;
			fadingIn = false;
		}
		// Inverted so that the overlay is fully black at the start and transparent at the end.
		alpha = 1 - alpha;
		
		shapeRenderer.setColor(new Color(0, 0, 0, alpha));
		shapeRenderer.begin(ShapeType.Filled);
		shapeRenderer.rect(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		shapeRenderer.end();

		Gdx.gl.glDisable(GL20.GL_BLEND);
	}

	/**
	 * Imposta la prossima Screen obbligando l'effetto fadeout
	 */
	@Override
	public void nextScreen() {
		startFadeOut();
	}

	/**
	 * Imposta la prossima screen specificando la prossima Screen.
	 */
	@Override
	public void nextScreen(Screen s) {
		// The target is stored before the fade starts; fadeOut reads it only when the fade
		// completes.
		nextScreen = s;
		nextScreen();
	}

	/**
	 * Resets both timers, so a new fade-in always starts from full black.
	 */
	protected void startFadeIn() {
		fadingIn = true;
		fadingOut = false;
		fadeInTime = 0f;
		fadeOutTime = 0f;
	}

	/**
	 * fadeOutTime is not reset here, only in startFadeIn, so a second fade-out in the same showing
	 * continues from the time already accumulated.
	 */
	protected void startFadeOut() {
		fadingIn = false;
		fadingOut = true;
	}
	
	/**
	 * Avvia il fadein e azzera la prossima Screen.
	 */
	@Override
	public void show() {
		// The stale target is cleared on every show, so a reused screen falls back to the default
		// next screen.
		startFadeIn();
		nextScreen = null;
		
		_show();
	}
	
	/**
	 * Libera le risorse della Screen.
	 */
	@Override
	public void dispose() {
		batch.dispose();
		shapeRenderer.dispose();
		
		_dispose();
	}
	
	/**
	 * Hooks for subclasses: render, show and dispose are already used by this class to wrap them.
	 */
	public abstract void _render(float delta);
	
	public abstract void _show();
	
	public abstract void _dispose();

	
}
