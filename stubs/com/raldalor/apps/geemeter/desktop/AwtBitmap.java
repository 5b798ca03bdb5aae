// Stand-in for the Android bitmap (RaldalorBitmapImpl): draws on a java.awt BufferedImage and
// writes it with ImageIO, so the KMZ graphs are drawn on the desktop too.
package com.raldalor.apps.geemeter.desktop;

import com.raldalor.utils.RaldalorBitmap;
import com.raldalor.utils.RaldalorPaint;

import java.awt.Graphics2D;
import java.awt.geom.Arc2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class AwtBitmap extends RaldalorBitmap {
	private BufferedImage image = null;
	private AwtPaint paint = new AwtPaint();

	@Override
	public RaldalorBitmap create(int w, int h) {
		AwtBitmap b = new AwtBitmap();
		b.image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		b.width = w;
		b.height = h;
		return b;
	}

	private Graphics2D graphics() {
		return paint.apply(image.createGraphics());
	}

	@Override
	public RaldalorBitmap drawArc(float x, float y, float w, float h, float startAngle, float sweepAngle) {
		// Android angles run clockwise from 3 o'clock, AWT's counter-clockwise.
		paint.draw(graphics(), new Arc2D.Float(x, y, w, h, -startAngle, -sweepAngle, Arc2D.OPEN));
		return this;
	}

	@Override
	public RaldalorBitmap drawLine(float x1, float y1, float x2, float y2) {
		Graphics2D g = graphics();
		g.draw(new Line2D.Float(x1, y1, x2, y2));
		g.dispose();
		return this;
	}

	@Override
	public RaldalorBitmap drawRect(float left, float top, float right, float bottom) {
		paint.draw(graphics(), new Rectangle2D.Float(left, top, right - left, bottom - top));
		return this;
	}

	@Override
	public RaldalorBitmap drawText(String text, float x, float y) {
		Graphics2D g = graphics();
		g.drawString(text, x, y);
		g.dispose();
		return this;
	}

	@Override
	public RaldalorPaint getPaint() {
		return paint;
	}

	@Override
	public RaldalorPaint newPaint() {
		paint = new AwtPaint();
		return paint;
	}

	@Override
	public RaldalorBitmap setPaint(RaldalorPaint p) {
		if (p instanceof AwtPaint) paint = (AwtPaint) p;
		return this;
	}

	@Override
	public boolean write(OutputStream export, String type, int quality) {
		String format = type.equalsIgnoreCase("jpeg") ? "jpg" : type.toLowerCase();
		if (!format.equals("png") && !format.equals("jpg")) return false;
		BufferedImage out = image;
		if (format.equals("jpg")) {
			// JPEG has no alpha.
			out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			out.createGraphics().drawImage(image, 0, 0, null);
		}
		try {
			return ImageIO.write(out, format, export);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
