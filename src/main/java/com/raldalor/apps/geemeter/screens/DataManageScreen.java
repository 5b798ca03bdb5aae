/*
 * Screen that lists the recordings found in the external store's records folder and shares a
 * chosen one as a KMZ. The constructor builds the fixed layout once: a title, a scrolling
 * recordsTable and a Back button. show installs the input handling, then calls updateRecords,
 * which clears and refills recordsTable from the folder. A share button converts its recording
 * with KmzTrackBuilder into the shares folder and passes the result to Common.shareManager. Back,
 * by button or by the device key, returns to the meter screen.
 */
package com.raldalor.apps.geemeter.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.viewport.ScalingViewport;
import com.raldalor.apps.geemeter.Common;
import com.raldalor.apps.geemeter.Config;
import com.raldalor.apps.geemeter.KmzTrackBuilder;
import com.raldalor.games.common.screens.ManagedScreen;
import com.raldalor.utils.Messages;

/**
 * Lists the recordings in the records folder; each row's button turns that recording into a KMZ
 * in the shares folder and hands it to the share manager. The list is rebuilt on every show.
 */
public class DataManageScreen extends ManagedScreen
{
	private Skin skin;
	private Stage stage;
	private Texture background = null;
	private SpriteBatch batch;
	/**
	 * Inner table with one row per recording, kept as a field so updateRecords can clear and
	 * refill it.
	 */
	private Table recordsTable;

	public DataManageScreen()
	{
		super(Common.screenManager);

		background = new Texture(Gdx.files.internal("data/common/images/back_carbon.jpg"));
		background.setFilter(TextureFilter.Linear, TextureFilter.Linear);
		batch = new SpriteBatch();
		skin = new Skin(Gdx.files.internal("uiskin/uiskin.json"));
		// Same fixed 500x375 virtual space as the settings screen.
		stage = new Stage(new ScalingViewport(Scaling.stretch, 500, 375));
		Table table = new Table();
		table.setFillParent(true);
		stage.addActor(table);
		// Outer layout has 10 of padding round the edge and 10 below each row. fill().expandX()
		// lets the title row span the width, while the title cell itself stays unfilled and
		// centred.
		table.pad(10).defaults().spaceBottom(10);
		table.row().fill().expandX();
		Label title = new Label(Messages.get("DATA_MANAGEMENT"), skin);
		title.setColor(Color.RED);
		table.add(title).fill(false).center();
		recordsTable = new Table();
		// top() keeps a short list at the top of the scroll area instead of centring it.
		recordsTable.top();
		recordsTable.defaults().pad(5).spaceBottom(5);
		ScrollPane scroll = new ScrollPane(recordsTable);
		scroll.setScrollbarsOnTop(true);
		// expand() gives the scroll pane all the height left over by the title and Back rows.
		table.row().fill().expand();
		table.add(scroll);
		TextButton backButton = new TextButton(Messages.get("BACK"), skin);
		backButton.setColor(Color.RED);
		table.row();
		table.add(backButton).right();

		backButton.addListener(new ClickListener()
		{
			public void clicked(InputEvent event, float x, float y)
			{
				Common.screenManager.setMeterScreen();
			}
		});
	}

	/**
	 * One row per record_N.zip that Recorder wrote: the file's name and a button that shares it
	 * as a KMZ.
	 */
	public void updateRecords()
	{
		// Clearing first drops the previous rows and their listeners, so repeated shows don't
		// stack duplicate rows.
		recordsTable.clearChildren();
		// Only files ending in .zip are listed; a folder with none of them leaves the table empty.
		FileHandle[] files = Gdx.files.absolute(Config.extStorePath + "/" + Config.recDir).list(".zip");
		// file is final so that each button's listener captures its own recording.
		for (final FileHandle file : files)
		{
			TextButton shareButton = new TextButton(Messages.get("SHARE_KMZ"), skin);
			shareButton.addListener(new ClickListener()
			{
				public void clicked(InputEvent event, float x, float y)
				{
					shareAsKmz(file);
				}
			});
			recordsTable.row();
			recordsTable.add(new Label(file.name(), skin)).left().expandX();
			recordsTable.add(shareButton);
		}
	}

	/**
	 * Builds shares/record_N.kmz from the recording and shares it; returns whether both worked.
	 */
	public boolean shareAsKmz(FileHandle recording)
	{
		// The KMZ takes the recording's base name, so record_3.zip goes to shares/record_3.kmz,
		// and sharing it again targets the same path.
		FileHandle kmzFile = Gdx.files.absolute(Config.extStorePath + "/" + Config.sharesDir + "/"
				+ recording.nameWithoutExtension() + ".kmz");
		// The && chain stops at the first failure: no share is tried when the build fails or when
		// no share manager is set.
		return KmzTrackBuilder.build(recording, kmzFile)
				&& Common.shareManager != null && Common.shareManager.share(kmzFile.file());
	}

	@Override
	public void render(float delta)
	{
		Gdx.gl.glClearColor(1, 1, 1, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

		batch.begin();
		// The background is stretched over the whole window in pixel units and flipped on x by the
		// true flag.
		batch.draw(background, 0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight(),
				           0, 0, background.getWidth(), background.getHeight(), true, false);
		batch.end();

		stage.act(delta);
		stage.draw();
	}

	@Override
	public void resize(int width, int height)
	{
		// The batch draws in window pixels, while the stage keeps its 500x375 virtual space
		// stretched over the window.
		batch.getProjectionMatrix().setToOrtho2D(0, 0, width, height);
		stage.getViewport().update(width, height);
	}

	@Override
	public void show()
	{
		// BACK is caught so that Android doesn't close the activity. The multiplexer offers each
		// event to the stage first, and the key handler sees only what the stage leaves unhandled.
		Gdx.input.setCatchBackKey(true);
		Gdx.input.setInputProcessor(new InputMultiplexer(stage, new InputAdapter() {
			@Override
			public boolean keyUp(int keycode)
			{
				// Other keys return false so they stay unhandled.
				if (keycode != Keys.BACK) return false;
				Common.screenManager.setMeterScreen();
				return true;
			}
		}));
		updateRecords();
	}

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
		// Each resource the constructor created is released here.
		if (batch != null) batch.dispose();
		if (skin != null) skin.dispose();
		if (stage != null) stage.dispose();
		if (background != null) background.dispose();
	}

}
