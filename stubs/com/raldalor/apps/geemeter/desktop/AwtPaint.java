// Stand-in for the Android paint (RaldalorPaintImpl): colour, stroke, fill and font for AwtBitmap.
package com.raldalor.apps.geemeter.desktop;

import com.raldalor.utils.RaldalorPaint;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;

public class AwtPaint extends RaldalorPaint {
	private Color color = new Color(0, 0, 0, 255);
	private float strokeWidth = 1;
	private boolean fill = false;
	private boolean stroke = true;
	private boolean antialias = false;
	private Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 12);

	Graphics2D apply(Graphics2D g) {
		g.setColor(color);
		g.setStroke(new BasicStroke(strokeWidth));
		g.setFont(font);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				antialias ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
		return g;
	}

	void draw(Graphics2D g, Shape s) {
		if (fill) g.fill(s);
		if (stroke) g.draw(s);
		g.dispose();
	}

	private static int clamp(int v) {
		return Math.max(0, Math.min(255, v));
	}

	@Override
	public RaldalorPaint setAntialias(boolean aa) {
		antialias = aa;
		return this;
	}

	@Override
	public Bounds getTextBounds(String text) {
		Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
		java.awt.Rectangle r = font.createGlyphVector(g.getFontRenderContext(), text).getPixelBounds(null, 0, 0);
		g.dispose();
		Bounds b = new Bounds();
		b.w = r.width;
		b.h = r.height;
		return b;
	}

	@Override
	public RaldalorPaint setColor(int r, int g, int b, int a) {
		color = new Color(clamp(r), clamp(g), clamp(b), clamp(a));
		return this;
	}

	@Override
	public RaldalorPaint setColorF(float r, float g, float b, float a) {
		return setColor((int) (255f * r), (int) (255f * g), (int) (255f * b), (int) (255f * a));
	}

	@Override
	public RaldalorPaint setFillAndStrokeStyle() {
		fill = true;
		stroke = true;
		return this;
	}

	@Override
	public RaldalorPaint setFillStyle() {
		fill = true;
		stroke = false;
		return this;
	}

	@Override
	public RaldalorPaint setFont(int type, int stype, float size) {
		String name = type == SERIF ? Font.SERIF : type == MONOSPACE ? Font.MONOSPACED : Font.SANS_SERIF;
		int style = ((stype & BOLD) != 0 ? Font.BOLD : 0) | ((stype & ITALIC) != 0 ? Font.ITALIC : 0);
		font = new Font(name, style, 1).deriveFont(size);
		return this;
	}

	@Override
	public RaldalorPaint setStrokeStyle() {
		fill = false;
		stroke = true;
		return this;
	}

	@Override
	public RaldalorPaint setStrokeWidth(float width) {
		strokeWidth = width;
		return this;
	}
}
