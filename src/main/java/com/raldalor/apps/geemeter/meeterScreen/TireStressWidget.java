/*
 * A scene2d actor that renders a square tire-stress panel offscreen and then shows it as a
 * texture. Each act call sizes a framebuffer and font to the smaller of the actor's width and
 * height, draws a background image, a 3D car model and a drive-system label into it, and hands the
 * result to a drawable that draw centres in the actor's bounds. Accelerometer readings tilt the
 * model and move the camera, and per-wheel stress tints four model nodes from green to red.
 * Tapping the actor cycles Config.wheelsDriveSystem, and dispose releases the GPU resources.
 */
package com.raldalor.apps.geemeter.meeterScreen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.loaders.ModelLoader;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight;
import com.badlogic.gdx.graphics.g3d.loader.G3dModelLoader;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.graphics.g3d.model.data.ModelData;
import com.badlogic.gdx.graphics.g3d.utils.TextureProvider;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.JsonReader;
import com.raldalor.apps.geemeter.Common;
import com.raldalor.apps.geemeter.Config;
import com.raldalor.apps.geemeter.TireStress;

public class TireStressWidget extends Actor implements Disposable {
	/**
	 * Font size as a fraction of the square side, e.g. a 400 px panel gives a 20 px font.
	 */
	private static float FONT_SIZE_WIDGET_HEIGHT_PERCENTAGE	= 0.05f;

	private Texture panelImage = null; 
	
	/**
	 * Null until the actor first has a non-zero size; recreated, together with the font, whenever
	 * the square side changes.
	 */
	private FrameBuffer fbuf = null;
	/**
	 * Flipped vertically because framebuffer color textures are stored upside down relative to
	 * sprite coordinates.
	 */
	private TextureRegion fbufTexture = null;
	private TextureRegionDrawable drawable = null;
	private OrthographicCamera orthoCamera = null;
	private PerspectiveCamera perspCamera = null;
	private SpriteBatch spriteBatch = null;
	private ModelBatch modelBatch = null;

	private BitmapFont font = null;
	private GlyphLayout gliphLayout = null;
	private float labelWidth = 0;
	private float labelHeight = 0;

	private Environment environment = null;
	private Model carModel = null;
	private ModelInstance carModelInstance = null;
	
	/**
	 * Looked up by id in the model; each node's first part gets its own material so the four
	 * wheels can be coloured independently.
	 */
	private Node stressNodeFL = null;
	private Node stressNodeFR = null; 
	private Node stressNodeRL = null; 
	private Node stressNodeRR = null;
	
	/**
	 * Owned by the widget and mutated on every act with a new diffuse colour; the blending
	 * attribute lets the colour's alpha take effect.
	 */
	private Material stressMaterialFL = null;
	private Material stressMaterialFR = null;
	private Material stressMaterialRL = null;
	private Material stressMaterialRR = null;

	public TireStressWidget() {
		panelImage = new Texture(Gdx.files.internal("data/meterScreen/images/tire_stress_panel.png"));
		panelImage.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

		// Model - car 3D model.
		ModelLoader<ModelLoader.ModelParameters> modelLoader = new G3dModelLoader(new JsonReader());
		// Reads the JSON g3dj format; FileTextureProvider resolves any textures the model
		// references.
		ModelData modelData = modelLoader.loadModelData(Gdx.files.internal("data/meterScreen/models3d/ferrari/ferrari458.g3dj"));
		carModel = new Model(modelData, new TextureProvider.FileTextureProvider());
		carModelInstance = new ModelInstance(carModel);
	
		stressNodeFL = carModelInstance.getNode("stress_FL");
		stressNodeFR = carModelInstance.getNode("stress_FR");
		stressNodeRL = carModelInstance.getNode("stress_RL");
		stressNodeRR = carModelInstance.getNode("stress_RR");

		stressMaterialFL = new Material();
		stressMaterialFR = new Material();
		stressMaterialRL = new Material();
		stressMaterialRR = new Material();
		stressMaterialFL.set(new BlendingAttribute(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA));
		stressMaterialFR.set(new BlendingAttribute(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA));
		stressMaterialRL.set(new BlendingAttribute(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA));
		stressMaterialRR.set(new BlendingAttribute(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA));

		// Only part 0 of each node is recoloured; any further parts keep the model's own material.
		stressNodeFL.parts.get(0).material = stressMaterialFL;
		stressNodeFR.parts.get(0).material = stressMaterialFR;
		stressNodeRL.parts.get(0).material = stressMaterialRL;
		stressNodeRR.parts.get(0).material = stressMaterialRR;

		spriteBatch = new SpriteBatch(); 
		modelBatch = new ModelBatch();
		
		environment = new Environment();
		// Full white ambient light plus one directional light keeps the model readable from every
		// tilt angle.
		environment.set(new ColorAttribute(ColorAttribute.AmbientLight, 1, 1, 1, 1));
		environment.add(new DirectionalLight().set(0.8f, 0.8f, 0.8f, -1f, -0.8f, -0.2f));

		gliphLayout = new GlyphLayout(); 

		// Input listener to change the drive system status.
		addListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				// Cycles WD4 to FWD to RWD and back to WD4; any other value is left unchanged.
				// Returning true claims the touch for this actor.
				if(Config.wheelsDriveSystem == Config.WD4) Config.wheelsDriveSystem = Config.FWD;
				else if(Config.wheelsDriveSystem == Config.FWD)	Config.wheelsDriveSystem = Config.RWD;
				else if(Config.wheelsDriveSystem == Config.RWD)	Config.wheelsDriveSystem = Config.WD4;
				return true;
			}
		});
	}
	
	/**
	 * Debug helper that prints every node id in the instance, recursing depth-first through
	 * children.
	 */
	private void debugModel(ModelInstance mi) {
		for(Node node: mi.nodes) {
			debugNode(node, "");
		}
	}

	private void debugNode(Node node, String padding) {
		System.out.println("NODE: " + node.id);
		
		for(Node childNode: node.getChildren()) {
			debugNode(childNode, padding + "."); 
		}
	}

	@Override
	public void act(float delta) {
		super.act(delta);
	
		float w = getWidth();
		float h = getHeight();

		// With a zero size nothing is rendered and the drawable stays null, but the tilt and
		// colour updates below still run.
		if(w != 0 && h != 0) {
			// Forces a square, e.g. 300x200 becomes 200x200.
			w = Math.min(w, h);
			h = w;

			// Compares int-truncated sizes, so changes under one pixel do not rebuild the buffer.
			if(fbuf == null || fbuf.getWidth() != (int)w || fbuf.getHeight() != (int)h) {
				// The font is always created alongside the buffer, so it is non-null here and is
				// rebuilt for the new height.
				if(fbuf != null) {
					fbuf.dispose();
					font.dispose();
				}
				// The true flag adds a depth attachment, needed for the 3D model's depth test.
				fbuf = new FrameBuffer(Pixmap.Format.RGBA8888, (int)w, (int)h, true);
				fbufTexture = new TextureRegion(fbuf.getColorBufferTexture());
				fbufTexture.flip(false, true);

				FreeTypeFontGenerator generator = new FreeTypeFontGenerator(Gdx.files.internal("data/meterScreen/fonts/speed/SandovalSpeed.ttf"));
				FreeTypeFontGenerator.FreeTypeFontParameter parameter = new FreeTypeFontGenerator.FreeTypeFontParameter();
				// E.g. a 200 px side gives a size of (int)(0.05 * 200) = 10.
				parameter.size = (int)(FONT_SIZE_WIDGET_HEIGHT_PERCENTAGE * h);
				font = generator.generateFont(parameter); 
				generator.dispose();
			}

			// The camera is centred on the origin, so the panel is drawn from -w/2 to w/2.
			if(orthoCamera == null) orthoCamera = new OrthographicCamera(); 
			orthoCamera.viewportWidth = w;
			orthoCamera.viewportHeight = h;		
			orthoCamera.update();

			if(perspCamera == null) {
				perspCamera = new PerspectiveCamera();
				// Initial pose only; the position is overwritten on every act below.
				perspCamera.position.set(0f, 4f, 7f);
				perspCamera.lookAt(0f, 0f, 0f);
				perspCamera.near = 1f;
				perspCamera.far = 300f;
			}
			perspCamera.fieldOfView = 70f; 
			perspCamera.viewportWidth = w;
			perspCamera.viewportHeight = h;
			perspCamera.update(); 

			fbuf.begin();
			// The viewport must match the buffer, not the screen, or the render would be cropped
			// or stretched.
			Gdx.gl.glViewport(0, 0, (int)w, (int)h); 
			// Cleared to transparent so any area the panel image leaves uncovered shows what lies
			// behind the actor.
			Gdx.gl.glClearColor(0, 0, 0, 0);
			Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);

			// Panel background.
			spriteBatch.setProjectionMatrix(orthoCamera.combined);
			spriteBatch.begin();
			spriteBatch.draw(panelImage, -w / 2f, -h / 2f, w, h);
			spriteBatch.end(); 

			// Drawn after the panel so the car appears on top of it.
			modelBatch.begin(perspCamera);			
			modelBatch.render(carModelInstance, environment);
			modelBatch.end();

			// Reuses the orthographic projection set for the panel pass.
			spriteBatch.begin();
			// Stays empty if the setting matches none of the three values.
			String labelText = "";
			if(Config.wheelsDriveSystem == Config.WD4) labelText = "AWD";
			if(Config.wheelsDriveSystem == Config.FWD) labelText = "FWD";
			if(Config.wheelsDriveSystem == Config.RWD) labelText = "RWD";
			gliphLayout.setText(font, labelText);
			labelWidth = gliphLayout.width;
			labelHeight = gliphLayout.height;
			font.setColor(Color.WHITE);
			// Centred horizontally, with the text placed two label heights below the top edge.
			font.draw(spriteBatch, labelText, -labelWidth / 2f, h / 2f - labelHeight * 2f);
			spriteBatch.end();

			fbuf.end();

			if(drawable == null) {
				drawable = new TextureRegionDrawable();
			}
			// The same region is reused each frame; only the buffer contents change.
			drawable.setRegion(fbufTexture);
		}

		// Converts acceleration to g units. The transform and camera set below take effect on the
		// next act's render, because this frame has already been drawn above.
		float gx = Common.accListener.getLastValue().x / Common.G;
		float gz = Common.accListener.getLastValue().z / Common.G;
		
		// E.g. gx = 0.5 and gz = 0.5 give yAng = 205, xAng = 7.5 and camDist = 6, so the model
		// turns and the camera moves closer.
		float yAng = 180f + 50f * gx;
		float xAng = 15f * gz;
		float camDist = 7f - 2f * gz;
		
		// Reset first so rotations do not accumulate across frames; the rotation about X is
		// applied before the one about Y.
		carModelInstance.transform.idt();
		carModelInstance.transform.rotate(new Vector3(1, 0, 0), xAng);
		carModelInstance.transform.rotate(new Vector3(0, 1, 0), yAng);
		
		// The camera is null until the actor has been given a non-zero size.
		if(perspCamera != null) {
			perspCamera.position.set(0f, 4f, camDist);
			perspCamera.lookAt(0f, 0f, 0f);
		}
		
		float stressFL = Common.tireStress.getFL();
		float stressFR = Common.tireStress.getFR();
		float stressRL = Common.tireStress.getRL();
		float stressRR = Common.tireStress.getRR();

		float maxStress = TireStress.MAX_STRESS;

		// Red is the stress ratio and green its complement, both clamped to [0, 1]. E.g. a quarter
		// of max gives (0.25, 0.75, 0), and anything above max gives pure red.
		float r_FL = stressFL / maxStress;
		float r_FR = stressFR / maxStress;
		float r_RL = stressRL / maxStress;
		float r_RR = stressRR / maxStress;

		float g_FL = 1f - r_FL;
		float g_FR = 1f - r_FR;
		float g_RL = 1f - r_RL;
		float g_RR = 1f - r_RR;
		
		if(r_FL < 0) r_FL = 0;
		else if(r_FL > 1) r_FL = 1;
		if(r_FR < 0) r_FR = 0;
		else if(r_FR > 1) r_FR = 1;
		if(r_RL < 0) r_RL = 0;
		else if(r_RL > 1) r_RL = 1;
		if(r_RR < 0) r_RR = 0;
		else if(r_RR > 1) r_RR = 1;
		
		if(g_FL < 0) g_FL = 0;
		else if(g_FL > 1) g_FL = 1;
		if(g_FR < 0) g_FR = 0;
		else if(g_FR > 1) g_FR = 1;
		if(g_RL < 0) g_RL = 0;
		else if(g_RL > 1) g_RL = 1;
		if(g_RR < 0) g_RR = 0;
		else if(g_RR > 1) g_RR = 1;
		
		// Setting a diffuse attribute replaces the previous one on the material instead of
		// stacking.
		stressMaterialFL.set(ColorAttribute.createDiffuse(r_FL, g_FL, 0f, 1f));
		stressMaterialFR.set(ColorAttribute.createDiffuse(r_FR, g_FR, 0f, 1f));
		stressMaterialRL.set(ColorAttribute.createDiffuse(r_RL, g_RL, 0f, 1f));
		stressMaterialRR.set(ColorAttribute.createDiffuse(r_RR, g_RR, 0f, 1f));
	}

	@Override
	public void draw(Batch batch, float parentAlpha) {
		float x = getX();
		float y = getY();
		float w = getWidth();
		float h = getHeight();

		// Keep the aspect ratio. 
		float size = Math.min(w, h);
		// Centres the square, e.g. w = 300, h = 200 gives size = 200 and xx = x + 50.
		float xx = x + (w - size) / 2f;
		float yy = y + (h - size) / 2f;

		// Null until act has run once with a non-zero size.
		if(drawable != null) {
			drawable.draw(batch, xx, yy, size, size);
		}
	}

	@Override
	public void dispose() {
		// Releases what the constructor created; fbufTexture and drawable only reference the
		// buffer's texture, which goes with fbuf.
		panelImage.dispose();
		spriteBatch.dispose();
		modelBatch.dispose();
		carModel.dispose();
		// The framebuffer and font only exist once the widget has been laid out with a non-zero
		// size.
		if(font != null) font.dispose();
		if(fbuf != null) fbuf.dispose();
	}
}
