/*
 * Draws a push-button toggle with an optional icon and a right-aligned text label, and flips
 * between on and off when touched. The constructor loads the button images, sound and font, sizes
 * everything from the screen height and lays out sprites around the widget center. act repaints
 * button, icon and label into an offscreen frame buffer each frame, and draw copies that texture
 * to the stage. The status field is shared by the touch listener, switchOn, switchOff, isOn and
 * isOff.
 */
package com.raldalor.apps.geemeter.meeterScreen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Disposable;

public class SwitchWidget extends Actor implements Disposable {

  public final static int STATUS_OFF = 0; 
  public final static int STATUS_ON  = 1;

  /**
   * Widget height as a fraction of the screen height; the icon width, icon margin and font size
   * below are fractions of that widget height.
   */
  private static float SWITH_SIZE_HEIGHT_PERCENTAGE = 0.08f;
  private static float ICON_SIZE_WIDGET_HEIGHT_PERCENTAGE   = 1f; 
  private static float ICON_MARGIN_WIDGET_HEIGHT_PERCENTAGE = 0.5f;
  private static float FONT_SIZE_WIDGET_HEIGHT_PERCENTAGE   = 0.8f;
  private Texture switchImageOn = null;
  private Texture switchImageOff = null;
  private FrameBuffer fbuf = null;
  private TextureRegion fbufTexture = null;
  private TextureRegionDrawable drawable = null;
  private OrthographicCamera camera = null;
  private SpriteBatch spriteBatch = null;
  private ShapeRenderer shapeRenderer = null;
  private Texture icon = null;
  private Sprite iconSprite = null;
  private float iconW = 0f, iconH = 0f, iconMargin = 0f;
  private float switchAspectRatio = 1;
  private float switchScale = 1;
  private Sound switchSound = null;
  private BitmapFont font = null;
  private GlyphLayout gliphLayout = null;
  private float labelWidth = 0, labelHeight = 0;
  private String labelText = "";
  private float w = 0, h = 0;
  private int status = STATUS_OFF;
  private Sprite switchSprite;


  public SwitchWidget(String label, Texture icon){
    this.icon = icon; 
    if(this.icon != null) this.icon.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
    //load switch sound
    switchSound = Gdx.audio.newSound(Gdx.files.internal("data/common/sounds/switch.wav"));
    //load images
    switchImageOn  = new Texture(Gdx.files.internal("data/meterScreen/images/push_button_on.png"));
    switchImageOff = new Texture(Gdx.files.internal("data/meterScreen/images/push_button_off.png"));
    switchImageOn.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
    switchImageOff.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
    switchAspectRatio = switchImageOff.getWidth() / switchImageOff.getHeight();
    //initial switch sprite
    h = Gdx.graphics.getHeight() * SWITH_SIZE_HEIGHT_PERCENTAGE;
    switchScale = h / switchImageOff.getHeight();
    switchSprite = new Sprite(switchImageOff);
    switchSprite.setSize(switchImageOff.getWidth() * switchScale, h);
    //initial icon sprite
    if(icon != null){
        iconMargin = h * ICON_MARGIN_WIDGET_HEIGHT_PERCENTAGE;
        iconW = h * ICON_SIZE_WIDGET_HEIGHT_PERCENTAGE;
        float iconScale  = iconW / icon.getWidth();
        // The icon keeps its own aspect ratio, so iconH can differ from the widget height; it is
        // centered vertically below.
        iconH = icon.getHeight() * iconScale;
        iconSprite = new Sprite(icon);
        iconSprite.setSize(iconW, iconH);
    }
    spriteBatch = new SpriteBatch();
    shapeRenderer = new ShapeRenderer();
    //labels
    this.labelText  = label;
    gliphLayout = new GlyphLayout();
    FreeTypeFontGenerator generator = new FreeTypeFontGenerator(Gdx.files.internal("data/meterScreen/fonts/impact/Impact Label Reversed.ttf"));
    FreeTypeFontGenerator.FreeTypeFontParameter parameter = new FreeTypeFontGenerator.FreeTypeFontParameter();
    parameter.size = (int)(h * FONT_SIZE_WIDGET_HEIGHT_PERCENTAGE);
    font = generator.generateFont(parameter);
    generator.dispose(); // don't forget to dispose to avoid memory leaks!
    //compute labels metrics
    gliphLayout.setText(font, labelText);
    this.labelWidth = gliphLayout.width;
    this.labelHeight = gliphLayout.height;
    //the widget is the sum of the switch width, label width, a label height spacing and the icon width with its margins
    w = this.labelWidth + switchImageOff.getWidth() * switchScale + this.labelHeight;
    if(icon != null){
      w += iconW + iconMargin + iconMargin;
    }

    //initial transforms - all transformations are anchored to the center of the widget
    switchSprite.setPosition(-w / 2, -h / 2);
    if(iconSprite != null){
      float iconX = -w / 2 
        + switchSprite.getWidth() 
        + iconMargin;
      float iconY = -iconH / 2;
      iconSprite.setPosition(iconX, iconY);
    }
    

    this.addListener(new InputListener() {
      @Override
      public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
        // Returning true from touchDown makes scene2d deliver the matching touchUp to this
        // listener, so the toggle fires on release.
        return true; //capture all touch events
      }

      @Override
      public void touchUp (InputEvent event, float x, float y, int pointer, int button) { 
        switchSound.play();
        // Vibrates for 100 ms, then toggles based on the current status.
        Gdx.input.vibrate(100);
        if(status == STATUS_OFF) switchOn();
        else switchOff();
      }

    });
 
  }
  public SwitchWidget(Texture icon){
     this("", icon);
  }
  public SwitchWidget(String label){
     this(label, null);
  }

  @Override
  public float getHeight() {
      return this.h;
  }

  @Override
  public float getWidth() {
      return this.w;
  }
  
  @Override
  public void act(float delta) {
    super.act(delta);
 
    if(w == 0 || h == 0) return;

    // Created only once, since w and h are fixed in the constructor; the color texture is flipped
    // vertically so the frame buffer content draws upright through a TextureRegion.
    if(fbuf == null) { //frame buffer initial instance
        fbuf = new FrameBuffer( Pixmap.Format.RGBA8888, (int)w, (int)h, true );
        fbufTexture = new TextureRegion(fbuf.getColorBufferTexture());
        fbufTexture.flip(false, true);
        
    } 

    if(camera == null) camera = new OrthographicCamera();
    camera.viewportWidth = w;
    camera.viewportHeight = h;
    camera.update();

    fbuf.begin();
        Gdx.gl.glViewport(0, 0, (int)w, (int)h);
        Gdx.gl.glClearColor(0, 0, 0, 0);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        shapeRenderer.setProjectionMatrix(camera.combined);
        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled); 
            shapeRenderer.setColor(Color.BLACK);
            // A black box 1.5 label heights tall, centered vertically, sits behind the label at
            // the right edge so the label reads against a solid background.
            shapeRenderer.rect(w / 2 - labelWidth, -(labelHeight * 1.5f) / 2, labelWidth, labelHeight  * 1.5f);
        shapeRenderer.end();

        // The shape pass ends before the sprite batch begins, so the box lies under the button,
        // icon and label drawn next.
        spriteBatch.setProjectionMatrix(camera.combined);
        spriteBatch.begin();
            switchSprite.draw(spriteBatch);
            if(iconSprite != null) iconSprite.draw(spriteBatch);
            font.setColor(Color.WHITE);
            // BitmapFont takes y as the text top, so labelHeight / 2 centers the text vertically,
            // and x = w / 2 - labelWidth right-aligns it against the widget edge.
            font.draw(spriteBatch, labelText, w / 2 - labelWidth, labelHeight / 2);
        spriteBatch.end();
    fbuf.end();

    if(drawable == null) drawable = new TextureRegionDrawable();
    drawable.setRegion(fbufTexture);

  }

  /**
   * Only the sprite texture changes; the size and position set in the constructor stay, and the
   * new image appears at the next act.
   */
  public void switchOn(){
    switchSprite.setTexture(switchImageOn);
    status = STATUS_ON; 
  }

  public void switchOff(){
    switchSprite.setTexture(switchImageOff);
    status = STATUS_OFF; 
  }



  @Override
  public void draw(Batch batch, float parentAlpha) { 
    float x = getX();
    float y = getY();
    float w = getWidth();
    float h = getHeight();
    if(drawable != null) drawable.draw(batch, x, y, w, h);
  }

  /**
   * The icon texture is not disposed here; the caller passes it in.
   */
  @Override
  public void dispose() {
    spriteBatch.dispose();
    shapeRenderer.dispose();
    font.dispose();
    switchImageOn.dispose();
    switchImageOff.dispose();
    switchSound.dispose();
    if(fbuf != null) fbuf.dispose();
  }

  /**
   * isOn and isOff read the same status field, so exactly one of them is true.
   */
  public boolean isOn(){
    return status == STATUS_ON;
  }

  public boolean isOff(){
    return status == STATUS_OFF;
  }

}
