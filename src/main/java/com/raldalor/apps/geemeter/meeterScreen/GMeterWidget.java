/*
 * Draws a round acceleration meter into an off-screen framebuffer on each act call, and draw
 * paints the last finished image centred in the actor. act takes a copy of the acceleration
 * history from Common.accListener and picks a scale: either auto gain from the largest |z| or a
 * fixed 3.9 G. It then draws, in order, the axes, the G rings, a fading tail of past samples, a
 * cyan marker on the farthest in-range sample, the current sample, the x/z labels and the grid
 * overlay. Nothing shows until act has run with a non-zero size. The framebuffer and font are
 * rebuilt together whenever the square side changes.
 */
package com.raldalor.apps.geemeter.meeterScreen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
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
import com.raldalor.apps.geemeter.Utils;

public class GMeterWidget extends Actor implements Disposable
{
	/**
	 * The label font height is this fraction of the square side, e.g. a 400 px side gives a 40 px
	 * font.
	 */
	private static float FONT_SIZE_WIDGET_HEIGHT_PERCENTAGE = 0.1f;
	
	/**
	 * Force of gravity to be shown in main GMeter.
	 * Unit: G
	 */
	private static float STATIC_METER_BOUNDARY_G = 3.9f;
	
	/**
	 * Threshold for GMeter autogain algorithm.
	 * Must be greater than zero.
	 * Unit: m * s^-2
	 */
	private static float AUTOGAIN_THRESHOLD = 0.2f * Common.G;
	
	/**
	 * The grid is drawn last in act, so it overlays the shapes and the text.
	 */
	private Texture gridImage = null;
	
	/**
	 * fbuf and font are created and disposed as a pair, both in act and in dispose, so they must
	 * stay in step.
	 */
	private FrameBuffer fbuf = null;
	private TextureRegion fbufTexture = null;
	private TextureRegionDrawable drawable = null;
	private Camera camera = null;
	private SpriteBatch spriteBatch = null;
	private ShapeRenderer shapeRenderer = null;
	private BitmapFont font = null;
	private GlyphLayout gliphLayout = null;
	
	public GMeterWidget()
	{
		super();
		
		gridImage = new Texture( Gdx.files.internal( "data/meterScreen/images/gmeter_alpha.png" ));
		gridImage.setFilter( Texture.TextureFilter.Linear, Texture.TextureFilter.Linear );
		
		spriteBatch = new SpriteBatch();
		shapeRenderer = new ShapeRenderer();
		gliphLayout = new GlyphLayout();
	}
	
	@Override
	public void act( float delta )
	{
		super.act( delta );
		
		float w = this.getWidth();
		float h = this.getHeight();
		
		if ( w == 0 || h == 0 ) return;
		
		// The meter is square, using the smaller dimension; e.g. 800x600 becomes 600x600, and draw
		// centres it the same way.
		w = Math.min( w, h );
		h = w;
		
		float w2 = w / 2;
		float h2 = h / 2;
		
		if ( fbuf == null || fbuf.getWidth() != w || fbuf.getHeight() != h )
		{
			if ( fbuf != null )
			{
				fbuf.dispose();
				// The font is sized from the side, so it is rebuilt along with the framebuffer.
				font.dispose();
			}
			fbuf = new FrameBuffer( Pixmap.Format.RGBA8888, (int)w, (int)h, true );
			
			fbufTexture = new TextureRegion( fbuf.getColorBufferTexture());
			// Flipped vertically so the framebuffer image appears upright when drawn as a region.
			fbufTexture.flip( false, true );
			
			FreeTypeFontGenerator generator = new FreeTypeFontGenerator( Gdx.files.internal( "data/meterScreen/fonts/lcd/digital-7 (mono).ttf" ));
			FreeTypeFontGenerator.FreeTypeFontParameter parameter = new FreeTypeFontGenerator.FreeTypeFontParameter();
			parameter.size = (int)( FONT_SIZE_WIDGET_HEIGHT_PERCENTAGE * h );
			font = generator.generateFont( parameter );
			generator.dispose();
			
		} // if
		
		// The camera stays at the origin, so drawing coordinates run from -w2 to w2 with the meter
		// centre at (0,0).
		if ( camera == null )
		{
			camera = new OrthographicCamera();
		}
		camera.viewportWidth = w;
		camera.viewportHeight = h;
		camera.update();
		
		// Index 0 is used as the current sample, and higher indices are drawn as a dimmer tail.
		Acceleration[] accHistory = Common.accListener.getBufferCopy();
		float meterBoundary_ACC = 0;
		
		// Auto gain scales to the largest |z| in the history and ignores x, with
		// AUTOGAIN_THRESHOLD (0.2 G) as the floor.
		if ( Config.meterAutomaticGain == true )
		{
			meterBoundary_ACC = AUTOGAIN_THRESHOLD;
			for ( int i = 0; i < accHistory.length; ++i )
			{
				float val = accHistory[ i ].z;
				float absVal = Math.abs( val );
				if ( absVal > meterBoundary_ACC ) meterBoundary_ACC = absVal;
				
			}
		}
		else
		{
			meterBoundary_ACC = ( STATIC_METER_BOUNDARY_G * Common.G );
		}
		
		// Guards the divisions below against a zero boundary.
		if (meterBoundary_ACC == 0)
        {
        	meterBoundary_ACC = (4.5f * Common.G);
        } // if
		
		float meterBoundary_G = meterBoundary_ACC / Common.G;
		
		Acceleration accCurrent = accHistory[ 0 ];
		// Maps acceleration to pixels so the boundary lands on the rim, e.g. w2=200, boundary 2 G
		// and x=1 G give ax=100.
		float ax = ( w2 / meterBoundary_ACC * accCurrent.x );
		float az = ( w2 / meterBoundary_ACC * accCurrent.z );
		
		if ( Config.logarithmicMeter == true )
		{
			ax = (float)Utils.toLog( ax, w2 );
			az = (float)Utils.toLog( az, w2 );
		}
		
		double gx = accCurrent.x / Common.G;
		double gz = accCurrent.z / Common.G;
		// Truncates toward zero to one decimal, e.g. 1.27 gives 1.2 and -0.35 gives -0.3, while
		// -0.05 becomes 0.0 and is shown as "+0.0".
		gx = (int)( gx * 10 );
		gx /= 10;
		gz = (int)( gz * 10 );
		gz /= 10;
		String gxStr = Double.toString( gx );
		String gzStr = Double.toString( gz );
		
		if ( gx >= 0 ) gxStr = "+" + gxStr;
		if ( gz >= 0 ) gzStr = "+" + gzStr;
		
		// The labels are measured before drawing so the black backing boxes below match the text
		// size.
		gliphLayout.setText( font, gxStr );
		float gxLabelWidth = gliphLayout.width;
		float gxLabelHeight = gliphLayout.height;
		
		gliphLayout.setText( font, gzStr );
		float gzLabelWidth = gliphLayout.width;
		float gzLabelHeight = gliphLayout.height;
		
		fbuf.begin();
		
		Gdx.gl.glViewport( 0, 0, (int)w, (int)h );
		// Clears to transparent, so the RGBA texture shows only the disc and the grid, not the
		// corners.
		Gdx.gl.glClearColor( 0, 0, 0, 0 );
		Gdx.gl.glClear( GL20.GL_COLOR_BUFFER_BIT );

		shapeRenderer.setProjectionMatrix( camera.combined );
		shapeRenderer.begin( ShapeRenderer.ShapeType.Filled );
		shapeRenderer.setColor( 0, 0, 0, 1 );
		shapeRenderer.circle( 0, 0, w / 2 );
		shapeRenderer.end();
		
		shapeRenderer.begin( ShapeRenderer.ShapeType.Line );
		
		Color c1 = new Color( 1, 0, 0, 1 );
		Color c2 = new Color( 0.8f, 0, 0, 1 );
		
		shapeRenderer.setColor( c1 );
		shapeRenderer.line( -w2, 0, w2, 0 );
		
		shapeRenderer.setColor( c2 );
		shapeRenderer.line( -w2, 1, w2, 1 );
		shapeRenderer.line( -w2, -1, w2, -1 );
		
		shapeRenderer.setColor( c1 );
		shapeRenderer.line( 0, -h2, 0, h2 );
		
		shapeRenderer.setColor( c2 );
		shapeRenderer.line( 1, -h2, 1, h2 );
		shapeRenderer.line( -1, -h2, -1, h2 );
		
		// r1 is the 1 G radius and r2 the 2 G radius, e.g. w2=200 and a 4 G boundary give 50 and
		// 100; a ring is drawn only when it falls inside the rim.
		float r1 = w2 / meterBoundary_G;
		float r2 = r1 * 2;
		
		if ( Config.logarithmicMeter == true )
		{
			r1 = (float)Utils.toLog( r1, w2 );
			r2 = (float)Utils.toLog( r2, w2 );
		} // if
		
		if ( r1 < w2 )
		{
			shapeRenderer.setColor( 1, 0.5f, 0, 1 );
			shapeRenderer.circle( 0, 0, r1 );
			
			shapeRenderer.setColor( 1, 0.5f, 0, 1 );
			shapeRenderer.circle( 0, 0, r1 - 0.5f );
			shapeRenderer.circle( 0, 0, r1 + 0.5f );
		} // if
		
		if ( r2 < w2 )
		{
			shapeRenderer.setColor( 1, 1, 0, 1 );
			shapeRenderer.circle( 0, 0, r2 );
			
			shapeRenderer.setColor( 1, 1, 0, 1 );
			shapeRenderer.circle( 0, 0, r2 - 0.5f );
			shapeRenderer.circle( 0, 0, r2 + 0.5f );
		} // if
		
		// Adds fainter rings every 0.1 G below 1 G, with red brightness held at 0.5 or more.
		for ( float subG = 0.1f; subG < 1.0f; subG += 0.1f )
		{
			float r = w2 / meterBoundary_G * subG;
			if ( Config.logarithmicMeter == true )
			{
				r = (float)Utils.toLog( r, w2 );
			}
			
			if ( r < w2 )
			{
				float f = ( ( subG > 0.5f ) ? subG : 0.5f );
				
				shapeRenderer.setColor( f, 0, 0, 1 );
				shapeRenderer.circle( 0, 0, r );
				
				shapeRenderer.setColor( f, 0, 0, 1 );
				shapeRenderer.circle( 0, 0, r - 0.5f );
				shapeRenderer.circle( 0, 0, r + 0.5f );
			} // if
		}
		
		shapeRenderer.end();
		
		// Blending lets the tail's alpha fade older samples.
		Gdx.gl.glEnable( GL20.GL_BLEND );
		Gdx.gl.glBlendFunc( GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA );
		
		shapeRenderer.begin( ShapeRenderer.ShapeType.Filled );
		int tailLength = Math.min( 20, accHistory.length - 1 );
		tailLength = accHistory.length;
		// Alpha falls by lumK per index from 0.5, e.g. 100 samples gives lumK=0.005, so i=99 gets
		// 0.005; i=0 is skipped here and drawn as the current sample.
		float lumK = 1f / 2 / tailLength;
		for ( int i = tailLength - 1; i > 0; --i )
		{
			float lum = 0.5f - i * lumK;
			Acceleration acc = accHistory[ i ];
			float hax = ( w2 / meterBoundary_ACC * acc.x );
			float haz = ( w2 / meterBoundary_ACC * acc.z );
			if ( Config.logarithmicMeter == true )
			{
				hax = (float)Utils.toLog( hax, w2 );
				haz = (float)Utils.toLog( haz, w2 );
			}
			float squareDist = ( hax * hax + haz * haz );
			// Samples outside the rim are not drawn.
			if ( squareDist < w2 * w2 )
			{
				shapeRenderer.setColor( 1, 1, 0, lum );
				shapeRenderer.circle( hax, haz, w / 60 );
			}
		}
		
		// Finds the in-range sample farthest from the centre, including the current one; if none
		// qualifies, the cyan dot stays at the centre.
		float maxDist = 0;
		float maxX = 0;
		float maxZ = 0;
		for ( Acceleration acc : accHistory )
		{
			float hax = ( w2 / meterBoundary_ACC * acc.x );
			float haz = ( w2 / meterBoundary_ACC * acc.z );
			if ( Config.logarithmicMeter == true )
			{
				hax = (float)Utils.toLog( hax, w2 );
				haz = (float)Utils.toLog( haz, w2 );
			}
			float squareDist = ( hax * hax + haz * haz );
			if ( squareDist < w2 * w2 )
			{
				if ( squareDist > maxDist )
				{
					maxDist = squareDist;
					maxX = hax;
					maxZ = haz;
				}
			} // if
		}
		shapeRenderer.setColor( Color.CYAN );
		shapeRenderer.circle( maxX, maxZ, w / 60 );
		
		// The current sample is drawn white at twice the tail dot size.
		float squareDist = ( ax * ax + az * az );
		if ( squareDist < w2 * w2 )
		{
			shapeRenderer.setColor( 1, 1, 1, 1 );
			shapeRenderer.circle( ax, az, w / 30 );
		}
		shapeRenderer.end();
		
		// Blending is turned off before the opaque label boxes.
		Gdx.gl.glDisable( GL20.GL_BLEND );
		
		shapeRenderer.begin( ShapeRenderer.ShapeType.Filled );
		shapeRenderer.setColor( 0, 0, 0, 1 );
		
		// font.draw takes the top of the text as y, so each box spans from that top down one label
		// height: the x label sits on the left axis, inset two heights, and the z label is centred
		// near the bottom.
		shapeRenderer.rect( -w2 + 2 * gxLabelHeight, -gxLabelHeight / 2, gxLabelWidth, gxLabelHeight );
		shapeRenderer.rect( -gzLabelWidth / 2, -h2 + gzLabelHeight, gzLabelWidth, gzLabelHeight );
		shapeRenderer.end();
		
		spriteBatch.setProjectionMatrix( camera.combined );
		spriteBatch.begin();
		font.setColor( Color.WHITE );
		font.draw( spriteBatch, gxStr, -w2 + 2 * gxLabelHeight, gxLabelHeight / 2 );
		font.draw( spriteBatch, gzStr, -gzLabelWidth / 2, -h2 + gzLabelHeight + gzLabelHeight );
		
		spriteBatch.draw( gridImage, -w / 2, -h / 2, w, h );
		
		spriteBatch.end();
		
		fbuf.end();
		
		// Created on the first completed frame; until then draw skips painting.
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
		
		// Repeats act's square-and-centre choice, e.g. 800x600 at (0,0) gives a 600 square at
		// xx=100, yy=0.
		float size = Math.min( w, h );
		
		float xx = x + ( w - size ) / 2;
		float yy = y + ( h - size ) / 2;
		
		if ( drawable != null )
		{
			drawable.draw( batch, xx, yy, size, size );
		}
	}
	
	@Override
	public void dispose()
	{
		gridImage.dispose();
		spriteBatch.dispose();
		shapeRenderer.dispose();
		// The framebuffer and font exist only once act has seen a non-zero size.
		if ( fbuf != null )
		{
			fbuf.dispose();
			font.dispose();
		}
	}
	
} // class
