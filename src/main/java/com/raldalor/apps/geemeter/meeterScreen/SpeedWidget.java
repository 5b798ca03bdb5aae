/*
 * Shows the current GPS speed as a three-digit LCD-style readout, with a unit label beneath it, as
 * a scene2d actor. The constructor sizes two fonts from the screen height and fixes the widget
 * size from their glyph metrics. act redraws the whole readout into an offscreen frame buffer
 * every frame, and draw only copies that texture to the stage batch. Nothing shows until act has
 * run once, because draw skips while the drawable is null.
 */
package com.raldalor.apps.geemeter.meeterScreen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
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
import com.raldalor.apps.geemeter.Config;
import com.raldalor.apps.geemeter.Gps;

//sprites and texts are anchored to the center of the widget
public class SpeedWidget extends Actor implements Disposable {

  /**
   * Digit font height as a fraction of the screen height; the unit font is
   * UM_FONT_SIZE_HEIGHT_PERCENTAGE of the digit size, so a 1000 px tall screen gives 300 px digits
   * and a 75 px unit label.
   */
  private static float FONT_SIZE_HEIGHT_PERCENTAGE = 0.30f;
  private static float UM_FONT_SIZE_HEIGHT_PERCENTAGE = 0.25f;
  private FrameBuffer fbuf = null;
  private TextureRegion fbufTexture = null;
  private TextureRegionDrawable drawable = null;
  private Camera camera = null;
  private SpriteBatch spriteBatch = null;
  private ShapeRenderer shapeRenderer = null;
  private BitmapFont font = null;
  private BitmapFont umFont = null;
  private GlyphLayout gliphLayout = null;
  private float umLabelWidth = 0, umLabelHeight = 0;
  private float w = 0, h = 0;
  


  public SpeedWidget() {
    spriteBatch = new SpriteBatch();
    shapeRenderer = new ShapeRenderer();
    gliphLayout = new GlyphLayout();
    //widget labels
    FreeTypeFontGenerator generator = new FreeTypeFontGenerator(Gdx.files.internal("data/meterScreen/fonts/lcd/digital-7 (mono italic).ttf"));
    FreeTypeFontGenerator.FreeTypeFontParameter parameter = new FreeTypeFontGenerator.FreeTypeFontParameter();
    parameter.size = (int)(Gdx.graphics.getHeight() * FONT_SIZE_HEIGHT_PERCENTAGE);
    font = generator.generateFont(parameter);
    generator.dispose(); // don't forget to dispose to avoid memory leaks!
    //um label
    FreeTypeFontGenerator umGenerator = new FreeTypeFontGenerator(Gdx.files.internal("data/meterScreen/fonts/lcd/digital-7 (mono italic).ttf"));
    // The same parameter object is reused, so the unit size is derived from the digit size already
    // computed, not from the screen height.
    parameter.size = (int)(parameter.size * UM_FONT_SIZE_HEIGHT_PERCENTAGE); 
    umFont = umGenerator.generateFont(parameter);
    umGenerator.dispose();

    //labels metrics    
    gliphLayout.setText(font, "000");
    w = gliphLayout.width;
    h = gliphLayout.height;
    gliphLayout.setText(umFont, Config.getSpeedUmString());
    umLabelWidth = gliphLayout.width;
    umLabelHeight = gliphLayout.height;

    //additional margin for unit of measure label
    h += umLabelHeight * 1.5;
  }

  /**
   * Returns the size measured in the constructor instead of the actor's own size, so setSize does
   * not change layout or rendering.
   */
  @Override
  public float getWidth() {
    return this.w;
  }

  @Override
  public float getHeight() {
    return this.h;
  }

  @Override
  public void act(float delta) {
    super.act(delta);
    final float w = getWidth();
    final float h = getHeight();

    if (w == 0 || h == 0) return;

    // The buffer is rebuilt only when the integer size differs; its color texture is flipped
    // vertically so the frame buffer content draws upright through a TextureRegion.
    if(fbuf == null || fbuf.getWidth() != (int)w || fbuf.getHeight() != (int)h){
        fbuf = new FrameBuffer( Pixmap.Format.RGBA8888, (int)w, (int)h, true );
        fbufTexture = new TextureRegion(fbuf.getColorBufferTexture());
        fbufTexture.flip(false, true);
    } 

    // The camera keeps its default position at the origin, so the viewport spans -w/2..w/2 and
    // -h/2..h/2 and all drawing below is offset from the center.
    if(camera == null) camera = new OrthographicCamera();
    camera.viewportWidth = w;
    camera.viewportHeight = h;
    camera.update();

    fbuf.begin();
      Gdx.gl.glViewport(0, 0, (int)w, (int)h);
      Gdx.gl.glClearColor(0, 0, 0, 0);
      Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
      spriteBatch.setProjectionMatrix(camera.combined);  
      spriteBatch.begin();
        //numeric speed
        float speedMs = Gps.speed;
        int speedConv = 0;
        //km/h
        if(Config.speedUm == Config.KMH){
            speedConv = (int)((speedMs * 3600)/1000); 
        }
        //mph
        if(Config.speedUm == Config.MPH){
            speedConv = (int)((speedMs * 3600)/1609.344); 
        }

        String speedString = Integer.toString(speedConv);
        // Pads to three characters so that, with the monospaced font, the digits line up right
        // over the "000" background: 7 becomes "  7" and 42 becomes " 42".
        if(speedConv < 10) speedString = "  " + speedString;
        else if(speedConv < 100) speedString = " " + speedString;
        //inactive
        font.setColor(Color.DARK_GRAY);
        // Dark gray "000" stands for unlit segments; the red value drawn at the same spot covers
        // the lit ones. BitmapFont takes y as the text top, so h / 2 puts the digits at the top
        // edge.
        font.draw(spriteBatch, "000", -w / 2, h / 2);
        //active
        font.setColor(Color.RED);
        font.draw(spriteBatch, speedString, -w / 2, h / 2);        
        //um label
        float umX = -umLabelWidth / 2;
        // Because y is the text top, adding umLabelHeight to the bottom edge rests the unit label
        // on the bottom, centered horizontally.
        float umY = -h / 2 + umLabelHeight;
        umFont.setColor(Color.WHITE);
        umFont.draw(spriteBatch, Config.getSpeedUmString(), umX, umY);
      spriteBatch.end();
    fbuf.end();

    if(drawable == null) drawable = new TextureRegionDrawable();
    drawable.setRegion(fbufTexture);
  }

  @Override
  public void draw(Batch batch, float parentAlpha) { 
    float x = getX();
    float y = getY();
    float w = getWidth();
    float h = getHeight();
    if(drawable != null) drawable.draw(batch, x, y, w, h);
  }

  @Override
  public void dispose() {
    font.dispose();
    umFont.dispose();
    spriteBatch.dispose();
    shapeRenderer.dispose();
    if(fbuf != null) fbuf.dispose();
  }

}
