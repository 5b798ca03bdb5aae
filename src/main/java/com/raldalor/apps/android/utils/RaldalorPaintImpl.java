/*
 * Backs RaldalorPaint with one android Paint: each setter changes that Paint and returns this so
 * calls can be chained, and RaldalorBitmapImpl draws with the Paint that getAndroidPaint returns.
 * Colour channels are clamped to 0..255 before packing, and float colours are scaled onto the same
 * path. setFont turns the face and style constants into a Typeface and a text size.
 */
package com.raldalor.apps.android.utils;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.raldalor.utils.RaldalorPaint;

/**
 * Wraps one android.graphics.Paint; the constructor sets it to opaque black, stroke style and
 * width 1.
 */
public class RaldalorPaintImpl extends RaldalorPaint {

    private Paint paint = new Paint();
    
    /**
     * Returns the live Paint, so later setter calls change what any bitmap holding it draws with.
     */
    public Paint getAndroidPaint()
    {
        return paint;
    }

    public RaldalorPaintImpl() 
    {
    	// Alpha is on the 0..255 scale here.
    	setColor(0, 0, 0, 255);
    	setStrokeStyle();
    	setStrokeWidth(1);
    }

	@Override
	public RaldalorPaint setAntialias(boolean b) {
		paint.setAntiAlias(b);
		return this;
	}
	
	@Override
	public RaldalorPaint setColor(int r, int g, int b, int a) {
		
		// Each channel is clamped separately, e.g. setColor(300, -5, 128, 255) stores 255, 0, 128
		// at full alpha.
		if(r < 0)
			r = 0;
		else if(r > 255)
			r = 255;
		
		if(g < 0)
			g = 0;
		else if(g > 255)
			g = 255;
		
		if(b < 0)
			b = 0;
		else if(b > 255)
			b = 255;
		
		if(a < 0)
			a = 0;
		else if(a > 255)
			a = 255;
		
		paint.setColor(Color.argb(a, r, g, b));
		
		return this;

	}
	
	@Override
	public RaldalorPaint setColorF(float r, float g, float b, float a) {
		
		// Scales by 255 and truncates toward zero, e.g. 0.5 gives 127; out-of-range inputs such as
		// 1.2 (306) are clamped by setColor.
		return setColor((int)(255f * r), (int)(255f * g), (int)(255f * b), (int)(255f * a));

	}


	@Override
	public RaldalorPaint setStrokeStyle() {
		paint.setStyle(Paint.Style.STROKE);
		return this;
	}


	@Override
	public RaldalorPaint setFillStyle() {
		paint.setStyle(Paint.Style.FILL);
		return this;
	}


	@Override
	public RaldalorPaint setFillAndStrokeStyle() {
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		return this;
	}


	@Override
	public RaldalorPaint setStrokeWidth(float width) {
		paint.setStrokeWidth(width);
		return this;
	}


	@Override
	public RaldalorPaint setFont(int face, int style, float size) {		
		
	    // style bit 1 = bold, bit 2 = italic
	    boolean bold = (style&BOLD) > 0;
	    boolean italic = (style&ITALIC) > 0;

	    int tfstyle = Typeface.NORMAL;
	    if(bold && italic)
	        tfstyle = Typeface.BOLD_ITALIC;
	    else if(bold)
	        tfstyle = Typeface.BOLD;
	    else if(italic)
	        tfstyle = Typeface.ITALIC;
	    
	    // DEFAULT stays when face matches none of the three constants below.
	    Typeface tf = Typeface.create(Typeface.DEFAULT, tfstyle);
	    
	    // face: 0 = sans, 1 = serif, 2 = monospace
	    if(face == SANSSERIF)
	        tf = Typeface.create(Typeface.SANS_SERIF, tfstyle);
	    else if(face == SERIF)
	        tf = Typeface.create(Typeface.SERIF, tfstyle);
	    else if(face == MONOSPACE)
	        tf = Typeface.create(Typeface.MONOSPACE, tfstyle);
	        
	    paint.setTypeface(tf);
	    paint.setTextSize(size);
		
	    return this;
	}
	
	@Override
	public Bounds getTextBounds(String text) {
	    Rect rect = new Rect();
	    // text must not be null; only the width and height of the glyph box are kept, not its
	    // offset from the origin.
	    paint.getTextBounds(text, 0, text.length(), rect);
	    Bounds bounds = new Bounds();
	    bounds.w = rect.width();
	    bounds.h = rect.height();
	    return bounds;
	}


}
