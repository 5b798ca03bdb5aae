/*
 * Plots a speed history as a filled area graph with a "Speed" label and a "MAX" readout. act
 * redraws it into an off-screen framebuffer each time, and draw stretches the result over the
 * actor bounds. act fills a reused array from Common.speedBuffer and finds the largest magnitude,
 * which it formats in Config.speedUm's unit. It picks the vertical scale, either auto gain floored
 * at AUTOGAIN_THRESHOLD or a fixed divisor of 83. The framebuffer and both fonts are rebuilt
 * together when the integer size changes, and are freed in dispose.
 */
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
import com.raldalor.apps.geemeter.Common;
import com.raldalor.apps.geemeter.Config;
import com.raldalor.apps.geemeter.Utils;

public class SpeedHistoryWidget extends Actor implements Disposable
{
	/**
	 * Both fonts are 20% of the widget height, e.g. h=150 gives 30 px.
	 */
	private static float FONT_SIZE_WIDGET_HEIGHT_PERCENTAGE = 0.2f;
	private static float DATA_FONT_SIZE_WIDGET_HEIGHT_PERCENTAGE = 0.2f;
	
	/**
	 * Threshold for GraphWidget autogain algorithm.
	 * Must be greater than zero.
	 * Unit: m / s
	 */
	private static float AUTOGAIN_THRESHOLD = 14f;
	
	private FrameBuffer fbuf = null;
	private TextureRegion fbufTexture = null;
	private TextureRegionDrawable drawable = null;
	private OrthographicCamera camera = null;
	private SpriteBatch spriteBatch = null;
	private ShapeRenderer shapeRenderer = null;
	private GlyphLayout gliphLayout = null;
	
	/**
	 * The label text is fixed, so it is measured only when the font is rebuilt.
	 */
	private BitmapFont font = null;
	private float labelWidth = 0;
	private float labelHeight = 0;
	private String labelText = "";
	
	private BitmapFont dataFont = null;
	private float dataTextWidth = 0;
	private float dataTextHeight = 0;
	private String dataText = "";
	
	/**
	 * The previous array is handed to getValues on each frame.
	 */
	private float[] speedValues = null;
	
	public SpeedHistoryWidget()
	{
		super();
		
		spriteBatch = new SpriteBatch();
		shapeRenderer = new ShapeRenderer();
		
		gliphLayout = new GlyphLayout();
		
		labelText = "Speed";
	}
	
	@Override
	public void act( float delta )
	{
		super.act( delta );
		
		float w = this.getWidth();
		float h = this.getHeight();
		
		if ( w == 0 || h == 0 ) return;
		
		// Sizes are compared as ints, so a fractional actor size does not force a rebuild on every
		// frame.
		if ( fbuf == null || fbuf.getWidth() != (int)w || fbuf.getHeight() != (int)h )
		{
			if ( fbuf != null )
			{
				fbuf.dispose();
				font.dispose();
				dataFont.dispose();
			}
			// An opaque format, matching the opaque black clear below.
			fbuf = new FrameBuffer( Pixmap.Format.RGB888, (int)w, (int)h, true );
			
			fbufTexture = new TextureRegion( fbuf.getColorBufferTexture());
			fbufTexture.flip( false, true );
			
			FreeTypeFontGenerator generator = new FreeTypeFontGenerator( Gdx.files.internal( "data/meterScreen/fonts/speed/SandovalSpeed.ttf" ));
			FreeTypeFontGenerator.FreeTypeFontParameter parameter = new FreeTypeFontGenerator.FreeTypeFontParameter();
			parameter.size = (int)( FONT_SIZE_WIDGET_HEIGHT_PERCENTAGE * h );
			font = generator.generateFont( parameter );
			generator.dispose();
			
			gliphLayout.setText( font, labelText );
			labelWidth = gliphLayout.width;
			labelHeight = gliphLayout.height;
			
			FreeTypeFontGenerator generator1 = new FreeTypeFontGenerator( Gdx.files.internal( "data/meterScreen/fonts/lcd/digital-7 (mono).ttf" ));
			FreeTypeFontGenerator.FreeTypeFontParameter parameter1 = new FreeTypeFontGenerator.FreeTypeFontParameter();
			parameter1.size = (int)( DATA_FONT_SIZE_WIDGET_HEIGHT_PERCENTAGE * h );
			dataFont = generator1.generateFont( parameter1 );
			generator1.dispose();
			
		} // if
		
		if ( camera == null )
		{
			camera = new OrthographicCamera();
		}
		camera.viewportWidth = w;
		camera.viewportHeight = h;
		camera.update();
		
		speedValues = Common.speedBuffer.getValues( speedValues );
		
		// maxSignedValue keeps the sign of the largest magnitude; ties keep the first, and an
		// empty array leaves both at 0.
		float maxAbsValue = 0;
		float maxSignedValue = 0;
		for ( int i = 0; i < speedValues.length; ++i )
		{
			float val = speedValues[ i ];
			float absVal = Math.abs( val );
			
			if ( absVal > maxAbsValue )
			{
				maxAbsValue = absVal;
				maxSignedValue = val;
			}
			
		}
		
		// Only the magnitude is converted to km/h (KMH) or mph and truncated. The sign is
		// added separately, and a truncated zero always shows as '+'.
		int approxS = (int)( ( Config.speedUm == Config.KMH ) ? Utils.msToKmh( maxAbsValue ) : Utils.msToMph( maxAbsValue ) );
		dataText = "MAX: ";
		if ( approxS == 0 || maxSignedValue >= 0 )
		{
			dataText += "+";
		}
		else
		{
			dataText += "-";
		}
		dataText += approxS;
		
		// The floor is applied after dataText is built, so the readout shows the true maximum
		// while the scale uses at least 14, e.g. a maximum of 5 is still scaled as 14.
		if ( maxAbsValue < AUTOGAIN_THRESHOLD )
			maxAbsValue = AUTOGAIN_THRESHOLD;
		
		gliphLayout.setText( dataFont, dataText );
		dataTextWidth = gliphLayout.width;
		dataTextHeight = gliphLayout.height;
		
		fbuf.begin();
		
		Gdx.gl.glViewport( 0, 0, (int)w, (int)h );
		Gdx.gl.glClearColor( 0, 0, 0, 1 );
		Gdx.gl.glClear( GL20.GL_COLOR_BUFFER_BIT );
		
		shapeRenderer.setProjectionMatrix( camera.combined );
		
		shapeRenderer.begin( ShapeRenderer.ShapeType.Filled );
		
		shapeRenderer.setColor( Color.GREEN );
		
		// yk is pixels per speed unit, e.g. h=200 with an auto maximum of 20 gives yk=5, so a
		// value of 10 plots at y=50.
		float yk = 0;
		if ( Config.graphsAutomaticGain == true )
		{
			yk = h / 2 / maxAbsValue;
		}
		else
		{
			yk = h / 2 / 83f;
		}
		
		float x = -w / 2;
		// Each sample gets an equal slice of the width; the first pass pairs the left edge with
		// itself, giving zero-width triangles.
		float xs = w / speedValues.length;
		
		float minLum = 0.1f;
		// Brightness rises from 0.1 at index 0 toward 1 at the last index.
		float lumK = ( 1 - minLum ) / speedValues.length;
		
		float px = x;
		float py = 0;
		
		for ( int s = 0; s < speedValues.length; ++s )
		{
			float y = speedValues[ s ] * yk;
			
			float lum = minLum + s * lumK;
			// r is the fraction of half height reached, moving from green at the axis to red at
			// the edge, e.g. y=h/4 gives r=0.5 and g=0.5.
			float r = 1.0f / ( h / 2f ) * Math.abs( y );
			float g = 1.0f - r;
			float b = 0;
			float a = 1;
			
			r *= lum;
			g *= lum;
			
			shapeRenderer.setColor( new Color( r, g, b, a ));
			
			// A sign change between neighbours splits the segment into two triangles meeting on
			// the axis, instead of a quad twisted across it.
			if ( py * y < 0 )
			{
				// The split uses the x midpoint, not the exact zero crossing.
				float cx = ( px + x ) / 2;
				shapeRenderer.triangle( px, 0, px, py, cx, 0 );
				shapeRenderer.triangle( cx, 0, x, y, x, 0 );
			}
			else
			{
				// The two triangles fill the quad between the previous point, the current point
				// and the axis.
				shapeRenderer.triangle( px, 0, px, py, x, y );
				shapeRenderer.triangle( x, y, x, 0, px, 0 );
			}
			
			px = x;
			py = y;
			
			x += xs;
		}
		
		shapeRenderer.end();
		
		// The axis and border are drawn over the fill.
		shapeRenderer.begin( ShapeRenderer.ShapeType.Line );
		shapeRenderer.setColor( Color.YELLOW );
		shapeRenderer.line( -w / 2, 0, w / 2, 0 );
		
		shapeRenderer.setColor( Color.DARK_GRAY );
		shapeRenderer.rect( -w / 2 + 1, -h / 2 + 1, w - 1, h - 1 );
		shapeRenderer.end();
		
		spriteBatch.setProjectionMatrix( camera.combined );
		
		spriteBatch.begin();
		
		font.setColor( Color.WHITE );
		// BitmapFont.draw takes the top of the text, so the label sits at the bottom left and the
		// MAX readout at the top left, each inset by half its height.
		font.draw( spriteBatch, labelText, -w / 2 + labelHeight / 2, -h / 2 + labelHeight + labelHeight / 2 );
		
		spriteBatch.end();
		
		spriteBatch.setProjectionMatrix( camera.combined );
		
		spriteBatch.begin();
		
		dataFont.setColor( Color.WHITE );
		dataFont.draw( spriteBatch, dataText, -w / 2 + dataTextHeight / 2, h / 2 - dataTextHeight / 2 );
		
		spriteBatch.end();
		
		fbuf.end();
		
		if ( drawable == null ) drawable = new TextureRegionDrawable();
		drawable.setRegion( fbufTexture );
		
	}
	
	@Override
	public void draw ( Batch batch, float parentAlpha )
	{
		float x = this.getX();
		float y = this.getY();
		float w = this.getWidth();
		float h = this.getHeight();
		
		// The image is stretched to the full bounds, with no squaring; nothing is drawn until act
		// has completed a frame.
		if ( drawable != null )
		{
			drawable.draw( batch, x, y, w, h );
		}
	}
	
	@Override
	public void dispose()
	{
		spriteBatch.dispose();
		shapeRenderer.dispose();
		// The framebuffer and fonts exist only once act has seen a non-zero size.
		if ( fbuf != null )
		{
			fbuf.dispose();
			font.dispose();
			dataFont.dispose();
		}
	}
	
} // class
