/*
 * Builds a scene2d settings form whose check boxes, drop-downs and slider edit the static Config
 * values and call Config.save after each change. The constructor lays out the widgets on a
 * stretched 500 by 375 stage and attaches the listeners once. show then routes input to the stage
 * and to a fallback back-key handler, and copies the current Config into the widgets. render
 * paints a full-window background under the stage, resize keeps both in step with the window, and
 * dispose frees the batch, skin, stage and texture.
 */
package com.raldalor.apps.geemeter.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.scenes.scene2d.Event;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.viewport.ScalingViewport;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.raldalor.apps.geemeter.Common;
import com.raldalor.apps.geemeter.Config;
import com.raldalor.games.common.screens.ManagedScreen;
import com.raldalor.utils.Messages;

public class SettingsScreen extends ManagedScreen
{
	private Skin skin;
	private Stage stage;	
	private Texture background = null;
	private ScrollPane scroll = null;
	/**
	 * Draws only the background, in the window pixel coordinates set by resize.
	 */
	private SpriteBatch batch;
	private CheckBox graphsAutoGain_cb;
	private CheckBox meterAutoGain_cb;
	private CheckBox filtering_cb;
	private CheckBox logarithmic_meter;
	private SelectBox<String> speedUm_sb;
	private SelectBox<String> wheelsDrive_sb;
	private Slider wheelCooling_slider;
	
	public SettingsScreen()
	{
		super(Common.screenManager);
		
		background = new Texture(Gdx.files.internal("data/common/images/back_carbon.jpg"));
		background.setFilter(TextureFilter.Linear, TextureFilter.Linear);
		batch = new SpriteBatch();
		skin = new Skin(Gdx.files.internal("uiskin/uiskin.json"));
		float w = 500;
		float h = 375;
		// Stretch scaling maps the 500 by 375 layout onto any window, so widgets keep their
		// relative positions but not their aspect ratio.
		Viewport vp = new ScalingViewport(Scaling.stretch, w, h);		
		stage = new Stage(vp);
		Table table = new Table();
		table.setFillParent(true);
		stage.addActor(table);
		// The outer table has three rows: the centered title, the scroll pane that takes the spare
		// space, and the back button on the right.
		table.pad(10).defaults().spaceBottom(10);
		table.row().fill().expandX();
		Label title = new Label(Messages.get("SETTINGS"), skin);
		title.setColor(Color.RED);
		table.add(title).fill(false).center();
		Table table2 = new Table();
		scroll = new ScrollPane(table2);
		scroll.setScrollbarsOnTop(true);
		table.row().fill().expand();
		table.add(scroll);
		table2.top();
		// The inner table has two columns, a label and then its control; check box rows span both
		// columns so each sits alone on its line.
		table2.defaults().pad(5).spaceBottom(5);
		graphsAutoGain_cb = new CheckBox(" " + Messages.get("AUTO_GAIN_GRAPH"), skin);
		table2.row().colspan(2).expandX();
		table2.add(graphsAutoGain_cb).left();
		meterAutoGain_cb = new CheckBox(" " + Messages.get("AUTO_GAIN_METER"), skin);
		filtering_cb = new CheckBox(" " + Messages.get("APPLY_FILTERING"), skin);
		logarithmic_meter = new CheckBox(" " + Messages.get("LOGARITHMIC_METER"), skin);
		table2.row().colspan(2).expandX();
		table2.add(logarithmic_meter).left();
		speedUm_sb = new SelectBox<String>(skin);
		speedUm_sb.setItems("KMH", "MPH");
		table2.row();
		table2.add(new Label(Messages.get("SPEED_UM") + ":", skin)).left();
		table2.add(speedUm_sb).fill();
		wheelsDrive_sb = new SelectBox<String>(skin);
		wheelsDrive_sb.setItems("FWD", "RWD", "4WD");
		table2.row();
		table2.add(new Label(Messages.get("WHEELS_DRIVE_SYSTEM") + ":", skin)).left();
		table2.add(wheelsDrive_sb).fill();
		// The slider moves between the Config cooling limits in 0.1 steps; its starting value
		// comes from updateControls when the screen is shown.
		wheelCooling_slider = new Slider(Config.MIN_TIRE_COOLING_FACTOR, Config.MAX_TIRE_COOLING_FACTOR, 0.1f, false, skin);		
		table2.row();
		table2.add(new Label(Messages.get("WHEELS_COOLING_FACTOR") + ":", skin)).left();
		table2.add(wheelCooling_slider).fill();
		TextButton backButton = new TextButton(Messages.get("BACK"), skin);
		backButton.setColor(Color.RED);
		table.row();
		table.add(backButton).right();
		
		// Clicking back hands control to the meter screen through the shared screen manager.
		backButton.addListener(new ClickListener()
		{
			public void clicked(InputEvent event, float x, float y)
			{
				Common.screenManager.setMeterScreen();
			}
		});
		
		// Listeners are attached only after every widget exists, because each anonymous handler
		// reads its widget field.
		setControlsListeners();
	}
	
	/**
	 * Copies the static Config into the widgets. Because the listeners are already attached, these
	 * setters may fire change events that write the same values back and save the config again.
	 */
	public void updateControls()
	{
		graphsAutoGain_cb.setChecked(Config.graphsAutomaticGain);
		meterAutoGain_cb.setChecked(Config.meterAutomaticGain);
		filtering_cb.setChecked(Config.doFiltering);
		logarithmic_meter.setChecked(Config.logarithmicMeter);
		wheelCooling_slider.setValue(Config.wheelsCoolingFactor);
		// The drive system falls back to FWD when the Config value matches none of the three
		// constants; a value equal to Config.RWD selects the item "RWD".
		String ds = "FWD";
		if (Config.wheelsDriveSystem == Config.FWD) ds = "FWD";
		if (Config.wheelsDriveSystem == Config.RWD) ds = "RWD";
		if (Config.wheelsDriveSystem == Config.WD4) ds = "4WD";
		wheelsDrive_sb.setSelected(ds);
		// Any speed unit other than MPH is shown as KMH.
		String sum = "KMH";
		if (Config.speedUm == Config.MPH) sum = "MPH";
		speedUm_sb.setSelected(sum);
	}
	
	public void setControlsListeners()
	{
		// Each handler reacts to any event its widget delivers, copies the widget state into
		// Config, saves it, and returns true so the event counts as handled.
		graphsAutoGain_cb.addListener(new EventListener() {	
			@Override
			public boolean handle(Event event) 
			{
				Config.graphsAutomaticGain = graphsAutoGain_cb.isChecked();
				Config.save();
				return true;
			}
		});
		
		meterAutoGain_cb.addListener(new EventListener() {	
			@Override
			public boolean handle(Event event) 
			{
				Config.meterAutomaticGain = meterAutoGain_cb.isChecked();
				Config.save();
				return true;
			}
		});		

		filtering_cb.addListener(new EventListener() {	
			@Override
			public boolean handle(Event event) 
			{
				Config.doFiltering = filtering_cb.isChecked();
				Config.save();
				return true;
			}
		});
		
		logarithmic_meter.addListener(new EventListener() {	
			@Override
			public boolean handle(Event event) 
			{
				Config.logarithmicMeter = logarithmic_meter.isChecked();
				Config.save();
				return true;
			}
		});

		wheelsDrive_sb.addListener(new EventListener() {	
			@Override
			public boolean handle(Event event) 
			{
				// Items map back to Config constants by their literal text, which must match the
				// strings given to setItems; text that matches none leaves the drive system
				// unchanged but still saves.
				String ds = wheelsDrive_sb.getSelected();
				if (ds.equals("FWD")) Config.wheelsDriveSystem = Config.FWD;
				if (ds.equals("RWD")) Config.wheelsDriveSystem = Config.RWD;
				if (ds.equals("4WD")) Config.wheelsDriveSystem = Config.WD4;
				Config.save();
				return true;
			}
		});	
		
		wheelCooling_slider.addListener(new EventListener() {	
			@Override
			public boolean handle(Event event) 
			{
				Config.wheelsCoolingFactor = wheelCooling_slider.getValue();
				Config.save();
				return true;
			}
		});
		
		speedUm_sb.addListener(new EventListener() {	
			@Override
			public boolean handle(Event event) 
			{
				String sum = speedUm_sb.getSelected();
				if (sum.equals("KMH")) Config.speedUm = Config.KMH;
				if (sum.equals("MPH")) Config.speedUm = Config.MPH;
				Config.save();
				return true;
			}
		});
	}
	
	@Override
	public void render(float delta)
	{
		// Clears to white, then draws the background stretched over the whole window and mirrored
		// horizontally (flipX true, flipY false) before the stage draws on top.
		Gdx.gl.glClearColor(1, 1, 1, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);		
		
		float w = Gdx.graphics.getWidth();
		float h = Gdx.graphics.getHeight();
		
		batch.begin();
		batch.draw(background, 0, 0, w, h, 
				           0, 0, background.getWidth(), background.getHeight(), true, false);		
		batch.end();		
				
		if (stage != null)
		{
			stage.act(delta);
			stage.draw();
		}
	}

	@Override
	public void resize(int width, int height)
	{
		// The batch works in raw window pixels while the stage keeps its 500 by 375 virtual size,
		// so only the viewport scales the widgets.
		batch.getProjectionMatrix().setToOrtho2D(0, 0, width, height);
		stage.getViewport().update(width, height);
	}
	
	@Override
	public void show()
	{
		// Catching the back key stops the platform's default back action, so keyUp below can
		// return to the meter screen.
		Gdx.input.setCatchBackKey(true);
		// The stage comes first in the multiplexer, so the fallback processor sees only events the
		// stage leaves unhandled; of those, it acts only on the release of the back key.
		InputMultiplexer im = new InputMultiplexer(stage, new InputProcessor() {			
			@Override
			public boolean touchUp(int screenX, int screenY, int pointer, int button) {return false;}			
			@Override
			public boolean touchDragged(int screenX, int screenY, int pointer) {return false;}			
			@Override
			public boolean touchDown(int screenX, int screenY, int pointer, int button) {return false;}			
			@Override
			public boolean scrolled(float amountX, float amountY) {return false;}			
			@Override
			public boolean mouseMoved(int screenX, int screenY) {return false;}			
			@Override
			public boolean keyUp(int keycode) 
			{
				boolean res = false;
				
				if (keycode == Keys.BACK)
				{
					Common.screenManager.setMeterScreen();
					res = true;
				}
				
				return res;
			}			
			@Override
			public boolean keyTyped(char character) {return false;}			
			@Override
			public boolean keyDown(int keycode) {return false;}
		});
		Gdx.input.setInputProcessor(im);
		// The widgets are refreshed on every show, so they reflect the current Config rather than
		// the values at construction.
		updateControls();
	}

	/**
	 * Nothing is released or unregistered on hide; the resources stay until dispose.
	 */
	@Override
	public void hide()
	{
		
	}

	@Override
	public void pause()
	{
		
	}

	@Override
	public void resume()
	{
	
	}

	@Override
	public void dispose()
	{
		// Frees the batch, skin, stage and background texture, each only if it is not null.
		if (batch != null) batch.dispose();
		if (skin != null) skin.dispose();
		if (stage != null) stage.dispose();
		if (background != null) background.dispose();
	}

}
