package com.raldalor.apps.geemeter.meeterScreen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Disposable;
import com.raldalor.apps.geemeter.Acceleration;
import com.raldalor.apps.geemeter.Common;
import com.raldalor.apps.geemeter.Config;

/**
 * Actor that renders the z acceleration history as a bar graph into a framebuffer during act and
 * draws the resulting texture in draw.
 */
public class AccelerationHistoryWidget extends Actor implements Disposable {
	private static float FONT_SIZE_WIDGET_HEIGHT_PERCENTAGE = 0.2f;
	private static float DATA_FONT_SIZE_WIDGET_HEIGHT_PERCENTAGE = 0.2f;
	/**
	 * Autogain never scales below this magnitude, so small signals are not stretched to full
	 * height.
	 */
	private static float AUTOGAIN_THRESHOLD = 0.2f * Common.G;
	
	
	private FrameBuffer fbuf = null;
	private TextureRegion fbufTexture = null;
	private TextureRegionDrawable drawable = null;
	
	private OrthographicCamera camera = null;
	private SpriteBatch spriteBatch = null;
	private ShapeRenderer shapeRenderer = null;
	
	private GlyphLayout gliphLayout = null;
	private BitmapFont font = null;
	private float labelWidth = 0.0f;
	private float labelHeight = 0.0f;
	private String labelText = "";
	
	private BitmapFont dataFont = null;
	private float dataTextWidth = 0.0f;
	private float dataTextHeight = 0.0f;
	private String dataText = "";
	
	
	public AccelerationHistoryWidget() {
		spriteBatch = new SpriteBatch();
		shapeRenderer = new ShapeRenderer();
		

		gliphLayout = new GlyphLayout();
		labelText = "Accel";
	}
	
	
	
	/*
	 * Do the rendering to offline buffer.
	 */
	public void act(float delta) {
		super.act(delta);
		
		float w = getWidth();
		float h = getHeight();
		
		// Don't render anything if the size is not valid (e.g. if the actor
		//  is initializing).
		if(w == 0.0f || h == 0.0f)
			return;
		
		// If needed, the framebuffer should be initialized here.
		if(fbuf == null || fbuf.getWidth() != (int)w || fbuf.getHeight() != (int)h) {
			// Recreated whenever the integer size changes, together with both fonts sized from the
			// height; the old ones are disposed.
			if(fbuf != null) {
				fbuf.dispose();
				font.dispose();
				dataFont.dispose();
			}
			fbuf = new FrameBuffer(Pixmap.Format.RGB888, (int)w, (int)h, true);
			fbufTexture = new TextureRegion(fbuf.getColorBufferTexture());
			// Flipped vertically because framebuffer textures are stored upside down relative to
			// the drawing.
			fbufTexture.flip(false, true);
			
			// Initialize the font for the label
			FreeTypeFontGenerator generator = new FreeTypeFontGenerator(Gdx.files.internal("data/meterScreen/fonts/speed/SandovalSpeed.ttf"));
			FreeTypeFontGenerator.FreeTypeFontParameter parameter = new FreeTypeFontGenerator.FreeTypeFontParameter();
			parameter.size = (int)(FONT_SIZE_WIDGET_HEIGHT_PERCENTAGE * h);
			font = generator.generateFont(parameter);
			generator.dispose();
			
			gliphLayout.setText(font, labelText);
			labelWidth = gliphLayout.width;
			labelHeight = gliphLayout.height;
			
			// Initialize the font for the data text
			generator = new FreeTypeFontGenerator(Gdx.files.internal("data/meterScreen/fonts/lcd/digital-7 (mono).ttf"));
			parameter = new FreeTypeFontGenerator.FreeTypeFontParameter();
			parameter.size = (int)(DATA_FONT_SIZE_WIDGET_HEIGHT_PERCENTAGE * h);
			dataFont = generator.generateFont(parameter);
			generator.dispose();
		}
		
		
		// Get the acceleration data of the history
		//  and calculate the maximum for the MAX label and autogain.
		Acceleration[] accValues = Common.accListener.getFilteredBufferCopy();
		float maxAbsValue = 0.0f;
		float maxSignedValue = 0.0f;
		
		// Keeps the sign of the largest-magnitude sample for the MAX label.
		for(int i=0; i<accValues.length; i++) {
			float val = accValues[i].z;
			float absVal = Math.abs(val);
			if(absVal > maxAbsValue) {
				maxAbsValue = absVal;
				maxSignedValue = val;
			}
		}
		
		// Prepare the max value label
		double approxG = maxAbsValue / Common.G;
		// Truncates toward zero to one decimal, e.g. 2.47 g becomes 2.4.
		approxG =  (int)(10 * approxG) / 10.0d;
		dataText = "MAX: ";
		// A zero reading shows "+" even if the signed maximum is negative.
		if(approxG == 0 || maxSignedValue >= 0) {
			dataText += "+";
		} else {
			dataText += "-";
		}
		dataText += approxG;
		
		
		if(maxAbsValue < AUTOGAIN_THRESHOLD) {
			maxAbsValue = AUTOGAIN_THRESHOLD;
		}
		
		gliphLayout.setText(dataFont, dataText);
		dataTextWidth = gliphLayout.width;
		dataTextHeight = gliphLayout.height;
		
		
		// Set up the offline rendering.
		if(camera == null) {
			camera = new OrthographicCamera();
		}
		camera.viewportWidth = w;
		camera.viewportHeight = h;
		camera.update(); 
		
		// From here on, we render into the offline buffer.
		fbuf.begin();
		Gdx.gl.glViewport(0, 0, (int)w, (int)h);
		Gdx.gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		
		// The following calculation is to make the zero-point of the viewport
		//  match in the buffer. This is because the y-position of the
		//  acceleration forms a funciton from the negative to the positive,
		//  while a positive y coordinate in the screen is upwards.
		
		shapeRenderer.setProjectionMatrix(camera.combined);

		// Draw the bars.
		shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
		shapeRenderer.setColor(Color.GREEN);
		float yk = 0;
		if(Config.graphsAutomaticGain) {
			// Scales so the largest sample reaches half the height; without autogain the fixed
			// range is Common.ACC_LIMIT.
			yk = (h/2.0f) / maxAbsValue;
		} else {
			yk = (h/2.0f) / Common.ACC_LIMIT; 
		}
		
		// The camera centre is the origin, so x runs from w/2 (newest sample) leftwards by xs per
		// sample.
		float x = w / 2.0f;
		float xs = w / accValues.length;
		float lumK = 0.8f / accValues.length;
		float px = x;
		float py = 0.0f;
		for(int s = 0; s < accValues.length; s++) {
			
			float y = -accValues[s].z * yk;
			// Older samples dim linearly, down to 0.2 brightness at the far end.
			float lum = 1.0f - (s * lumK);
			
			// Make R and G map to 0..1
			float r = 1.0f / (h/2) * Math.abs(y);
			float g = 1.0f - r;
			float b = 0.0f;
			float a = 1.0f;
			
			// "lum" value is used to make the brightness follow the 
			//  light-curve in the older history elements.
			r = r * lum;
			g = g * lum;
			
			// Draw the actual bar. (Two triangles for every bar)
			shapeRenderer.setColor(new Color(r,g,b,a));
			
			// A sign change between neighbours makes the two triangles meet at zero on the x-axis
			// midpoint rather than crossing over.
			if(py * y < 0) {
				// Zero-crossing so split into two triangles meeting at the midpoint.
				float cx = (px+x) / 2;
				
				shapeRenderer.triangle(px, 0, px, py, cx, 0);
				shapeRenderer.triangle(cx, 0, x, y, x, 0);
			} else {
				// No zero-crossing
				shapeRenderer.triangle(px, 0, px, py, x, y);
				shapeRenderer.triangle(x, y, x, 0, px, 0);
			}
			
			px = x;
			py = y;
			x = x - xs;
		}
		shapeRenderer.end();
		
		// Draw the 0 line
		shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
		shapeRenderer.setColor(Color.YELLOW);
		shapeRenderer.line(-w/2, 0, w/2, 0);
		
		// Draw a border.
		shapeRenderer.setColor(Color.DARK_GRAY);
		// Inset by one pixel so the border stays inside the buffer.
		shapeRenderer.rect(-w/2 + 1, -h/2 + 1, w-1, h-1);
		shapeRenderer.end();
		
		
		// Draw the label
		spriteBatch.setProjectionMatrix(camera.combined);
		spriteBatch.begin();
		font.setColor(Color.WHITE);
		// Label sits in the lower-right corner, padded by half its height.
		font.draw(spriteBatch, labelText, w/2 - labelWidth - labelHeight/2.0f, -h/2 + labelHeight + labelHeight/2.0f);
		spriteBatch.end();
		
		// Draw the data text
		spriteBatch.setProjectionMatrix(camera.combined);
		spriteBatch.begin();
		dataFont.setColor(Color.WHITE);
		// Data text sits in the upper-left corner.
		dataFont.draw(spriteBatch, dataText, -w/2 + dataTextHeight/2.0f, h/2 - dataTextHeight/2.0f);
		spriteBatch.end();
		
		// End all offline rendering.
		fbuf.end();
		
		// Prepare the drawable texture we just generated on our buffer.
		if(drawable == null) {
			drawable = new TextureRegionDrawable();
		}
		
		drawable.setRegion(fbufTexture);
	}
	
	
	
	/*
	 * This is just given the result of the rendering earlier.
	 */
	public void draw (Batch batch, float parentAlpha) {
        final float x = getX();
        final float y = getY();
        final float w = getWidth();
        final float h = getHeight();
        
        // drawable is null until act has run with a non-zero size.
        if (drawable != null)
            drawable.draw(batch, x, y, w, h);
    }



	@Override
	public void dispose() {
		spriteBatch.dispose();
		shapeRenderer.dispose();
		// The framebuffer and fonts exist only once act has seen a non-zero size.
		if(fbuf != null) {
			fbuf.dispose();
			font.dispose();
			dataFont.dispose();
		}
	}
}
