/*
 * Implements the RaldalorBitmap drawing API on an Android Bitmap with a Canvas over it. create
 * returns a new instance that owns its own bitmap, the draw methods paint onto that canvas with
 * the current paint, and write compresses the bitmap to JPEG or PNG. The current paint is held
 * twice, as the RaldalorPaint wrapper and as its android Paint, and newPaint and setPaint update
 * both together. The public no-argument constructor leaves bmp and canvas null, so drawing and
 * writing need an instance from create.
 */
package com.raldalor.apps.android.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;

import com.raldalor.utils.RaldalorBitmap;
import com.raldalor.utils.RaldalorPaint;

import java.io.OutputStream;
import java.util.ArrayList;

public class RaldalorBitmapImpl extends RaldalorBitmap {

	private Bitmap bmp = null;
	private Canvas canvas = null;

	private ArrayList<RaldalorPaint> paints = new ArrayList<RaldalorPaint>();

	private Paint curPaint = new Paint();
	/**
	 * Runs after paints is initialised, which newPaint needs because it adds to that list; it also
	 * replaces curPaint with the new paint's android Paint.
	 */
	private RaldalorPaint curRaldalorPaint = newPaint();

	public RaldalorBitmapImpl() {
	}


	private RaldalorBitmapImpl(int w, int h) {	

		// ARGB_8888 keeps the alpha channel, so colours with partial alpha from RaldalorPaintImpl
		// blend as asked.
		bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bmp);
		width = w;
		height = h;

	}


	@Override
	public RaldalorBitmap create(int w, int h) {
		Log.d("NASHIBITMAP", "create");
		return new RaldalorBitmapImpl(w, h);
	}


	@Override
	public RaldalorPaint newPaint() {
		Log.d("NASHIBITMAP", "newPaint");		
		RaldalorPaintImpl newPaint = new RaldalorPaintImpl();
		// Each new paint becomes the current one at once, so the draw calls that follow use it.
		curRaldalorPaint = newPaint;
		paints.add(newPaint);
		curPaint = newPaint.getAndroidPaint();		
		return newPaint;

	}


	@Override
	public RaldalorPaint getPaint() {
		return curRaldalorPaint;
	}


	@Override
	public RaldalorBitmap setPaint(RaldalorPaint paint) {

		// Paints of any other RaldalorPaint type are ignored and the current paint stays as it was.
		if(paint instanceof RaldalorPaintImpl)
		{
			curRaldalorPaint = paint;
			curPaint = ((RaldalorPaintImpl)paint).getAndroidPaint();
		}

		return this;
	}


	@Override
	public RaldalorBitmap drawRect(float x1, float y1, float x2, float y2) {
		Log.d("NASHIBITMAP", "drawRect");
		canvas.drawRect(x1, y1, x2, y2, curPaint);
		return this;
	}


	@Override
	public RaldalorBitmap drawLine(float x1, float y1, float x2, float y2) {
		Log.d("NASHIBITMAP", "drawLine");
		canvas.drawLine(x1, y1, x2, y2, curPaint);
		return this;
	}


	@Override
	public RaldalorBitmap drawText(String txt, float x, float y) {
		Log.d("NASHIBITMAP", "drawText");
		canvas.drawText(txt, x, y, curPaint);
		return this;
	}


	@Override
	public RaldalorBitmap drawArc(float x, float y, float w, float h,
			float startAng, float stopAng) {
		Log.d("NASHIBITMAP", "drawArc");
		// The box is given as origin plus size and turned into edges, e.g. x=10, w=20 gives left
		// 10 and right 30. Canvas.drawArc reads the angle after startAng as a sweep, and false
		// draws the arc without lines to the centre.
		RectF rect = new RectF(x, y, x + w, y + h);
		canvas.drawArc(rect, startAng, stopAng, false, curPaint);
		return this;
	}


	@Override
	public boolean write(OutputStream os, String formatName, int quality) {
		
		Log.d("NASHIBITMAP", "write");
		
		Bitmap.CompressFormat format = null;
		
		// Any other format name leaves format null, and write returns false without touching the
		// stream.
		if(formatName.equalsIgnoreCase("jpg") || formatName.equalsIgnoreCase("jpeg"))
			format =  Bitmap.CompressFormat.JPEG;
		
		else if(formatName.equalsIgnoreCase("png"))
			format = Bitmap.CompressFormat.PNG;
		
		if(format != null)
		{
			try 
			{
				return bmp.compress(format, quality, os);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		return false;
	}

}
