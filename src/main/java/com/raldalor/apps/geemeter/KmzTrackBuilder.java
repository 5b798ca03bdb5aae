/*
 * Builds a KMZ archive (a zip holding a KML track plus PNG images) from a recorded data file of
 * timed records, each carrying an optional acceleration and an optional geographic fix. build
 * writes the placemark icons first, then preprocess reads the data file twice: the first pass
 * finds global and per-half-wave acceleration extremes and the top speed, and the second pass
 * turns those records into SignificantPoint objects and draws a graph PNG for each one into the
 * same zip stream. Only after that does build open the track.kml entry and write one placemark per
 * point, followed by a line string built from a third read of the file. The two no-argument-style
 * entry points only choose the output path and then delegate.
 */
package com.raldalor.apps.geemeter;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.raldalor.utils.Messages;
import com.raldalor.utils.RaldalorBitmap;
import com.raldalor.utils.RaldalorPaint;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class KmzTrackBuilder
{
	/**
	 * History window lengths in seconds. preprocess multiplies them by its fixed 10 records per
	 * second, so each ring buffer has 100 slots.
	 */
	private static final int ACC_HIST_SECS = 10;
	private static final int SPEED_HIST_SECS = 10;
	private static final int METER_BACKTRACE_SECS = 1;
	
	/**
	 * One slot of the speed ring buffer that preprocess fills and buildGraph plots.
	 */
	public static class SpeedSample
	{
		long time;
		float speed;
	}
	
	/**
	 * A record chosen for a placemark, together with the reasons it was chosen. The max and min
	 * flags mark whole-track extremes and turn the placemark red; the loc flags mark extremes
	 * within one half-wave of an axis and only make the value bold.
	 */
	public static class SignificantPoint
	{
		private String id = UUID.randomUUID().toString();
		public long time = 0;
		public String description = "";
		public GeoPoint coords = new GeoPoint();
		public float ax = 0, ay = 0, az = 0;
		public double speed = 0;
		/**
		 * Set when the coordinates came from a later fix, either copied from it or interpolated by
		 * time, rather than from the record itself.
		 */
		public boolean interpolated = false;
		public boolean maxAx = false;
		public boolean maxAy = false;
		public boolean maxAz = false;
		public boolean minAx = false;
		public boolean minAy = false;
		public boolean minAz = false;
		public boolean maxSpeed = false;
		public boolean locMaxAx = false;
		public boolean locMaxAy = false;
		public boolean locMaxAz = false;
		public boolean locMinAx = false;
		public boolean locMinAy = false;
		public boolean locMinAz = false;
		/**
		 * Set only after a graph image was built for the point; graphPath is then the path of that
		 * image inside the zip, used as the img src in the placemark description.
		 */
		public boolean hasGraph = false;
		public String graphPath = "";
	}

	/**
	 * Returns true only if every KML line was written without an I/O error. Icons and graph images
	 * go into the zip before the KML entry opens, so all three passes over dataFile read the same
	 * records in the same order.
	 */
	public static boolean build(FileHandle dataFile, FileHandle kmzFile)
	{
		boolean success = false;
		
		// Passing false to write opens the file without append, so an existing kmz at this path is
		// replaced.
		OutputStream os = kmzFile.write(false);
		ZipOutputStream zos  = new ZipOutputStream(os);

		// images
		putIcons(zos);
		
		// preprocess data file
		Collection<SignificantPoint> significantPoints = preprocess(dataFile, zos);
		
		// create data file reader
		DataFileReader datReader = new DataFileReader(dataFile);
		
		// write KML
		BufferedWriter writer = null;
		try
		{
			// A ZipOutputStream writes one entry at a time. The icons and all the graph entries
			// were already completed during putIcons and preprocess, so the KML text can now
			// stream into its own entry.
			zos.putNextEntry(new ZipEntry("track.kml"));
			// The UTF8 charset matches the encoding declared in the XML header written next.
			writer = new BufferedWriter(new OutputStreamWriter(zos, "UTF8"));
			
			// header
			writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			writer.write("<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n");
			writer.write("<Document>\n");
			
			// styles
			writer.write("<Style id=\"yellowLineGreenPoly\">\n");
			writer.write("<LineStyle>\n");
			writer.write("<color>7f00ffff</color>\n");
			writer.write("<width>4</width>\n");
			writer.write("</LineStyle>\n");
			writer.write("<PolyStyle>\n");
			writer.write("<color>7f00ff00</color>\n");
			writer.write("</PolyStyle>\n");
			writer.write("</Style>\n");
			
			writer.write("<Style id=\"pm_yellow\">\n");
			writer.write("<IconStyle><scale>0.5</scale><Icon><href>files/placemark_yellow.png</href></Icon></IconStyle>\n");
			writer.write("</Style>\n");
			
			writer.write("<Style id=\"pm_red\">\n");
			writer.write("<IconStyle><scale>0.5</scale><Icon><href>files/placemark_red.png</href></Icon></IconStyle>\n");
			writer.write("</Style>\n");
			
			writer.write("<Style id=\"pm_green\">\n");
			writer.write("<IconStyle><scale>0.5</scale><Icon><href>files/placemark_green.png</href></Icon></IconStyle>\n");
			writer.write("</Style>\n");
			
			// points						
			Iterator<SignificantPoint> sigPtItr = significantPoints.iterator();
			// Points come out in record order because preprocess appends them as it reads, so the
			// placemarks follow the track in time.
			while(sigPtItr.hasNext())
			{
				final SignificantPoint pt = sigPtItr.next();
				writer.write("<Placemark>\n");
				// Any whole-track extreme, including top speed, gives a red icon; points kept only
				// for a local extreme get a green one.
				if(pt.maxAx || pt.maxAy || pt.maxAz || pt.minAx || pt.minAy || pt.minAz || pt.maxSpeed)
					writer.write("<styleUrl>#pm_red</styleUrl>\n");
				else writer.write("<styleUrl>#pm_green</styleUrl>\n");
				writer.write("<description>\n");
				// CDATA lets the HTML inside the description (bold, br, img, table) pass through
				// without XML escaping.
				writer.write("<![CDATA[\n");
				writer.write("<b>" + Utils.tsToString(pt.time) + "</b></br>");
				writer.write(pt.description);
				writer.write("<br/>");
				if(pt.hasGraph)
					writer.write("<img src=\"" + pt.graphPath + "\"/><br/>");
				writer.write("<br/>");
				
				writer.write("<table>");
				
				String style = "";
				if(pt.maxSpeed)
					style += "font-weight: bold; color: #ff0000;";
				// Speed is stored in metres per second and converted here to the configured unit,
				// whose label comes from Config.
				writer.write("<tr><td><i>" + Messages.get("KMZ_SPEED") + ":</i></td>");
				writer.write("<td style=\"" + style + "\">" +
						Utils.msToSelectedUm(pt.speed) + " " +
						Config.getSpeedUmString() + "</td>");
				writer.write("</tr>");
								
				style = "";
				// Each acceleration row is bold when the point is a local extreme on that axis and
				// red when it is a whole-track extreme; both styles can be combined in one string.
				if(pt.locMaxAx || pt.locMinAx)
					style += "font-weight: bold;";
				if(pt.maxAx || pt.minAx)
					style += "color: #ff0000;";
				// The rows map ax to the lateral label, ay to the vertical label and az to the
				// frontal label.
				writer.write("<tr><td><i>" + Messages.get("KMZ_LATERAL_ACCELERATION") + ":</i></td>");
				writer.write("<td style=\"" + style + "\">" +
						Utils.msToG(pt.ax) + "G</td>");
				writer.write("</tr>");
							
				style = "";
				if(pt.locMaxAy || pt.locMinAy)
					style += "font-weight: bold;";
				if(pt.maxAy || pt.minAy)
					style += "color: #ff0000;";
				writer.write("<tr><td><i>" + Messages.get("KMZ_VERTICAL_ACCELERATION") + ":</i></td>");
				writer.write("<td style=\"" + style + "\">" +
						Utils.msToG(pt.ay) + "G</td>");
				writer.write("</tr>");	
				
				style = "";
				if(pt.locMaxAz || pt.locMinAz)
					style += "font-weight: bold;";
				if(pt.maxAz || pt.minAz)
					style += "color: #ff0000;";
				writer.write("<tr><td><i>" + Messages.get("KMZ_FRONTAL_ACCELERATION") + ":</i></td>");
				writer.write("<td style=\"" + style + "\">" +
						Utils.msToG(pt.az) + "G</td>");
				writer.write("</tr>");	
				
				writer.write("</table><br/>");	
						
				writer.write("]]>\n");
				writer.write("</description>\n");
								
				writer.write("<Point>\n");
				// KML orders coordinates as longitude, latitude, altitude, the reverse of the
				// usual reading order.
				writer.write("<coordinates>" + 
						pt.coords.longitude + "," + 
						pt.coords.latitude + "," + 
						pt.coords.altitude + "</coordinates>\n");
				writer.write("</Point>\n");
				writer.write("</Placemark>\n");
			}	
				
	        // A single line string for the whole track, clamped to the ground, closes the document
	        // after all placemarks.
	        writer.write("<Placemark>\n");
	        writer.write("<styleUrl>#yellowLineGreenPoly</styleUrl>\n");
	        writer.write("<LineString>\n");
	        writer.write("<extrude>1</extrude>\n");
	        writer.write("<tessellate>1</tessellate>\n");
	        writer.write("<altitudeMode>clampToGround</altitudeMode>\n");
	        writer.write("<coordinates>\n");
			
			Record rec;
			// A fresh reader walks the data file from the start; this is the third read after the
			// two passes in preprocess.
			while((rec = datReader.getNextRecord()) != null)
			{
				final boolean hasAccel = rec.acceleration != null;
				final boolean hasGeo = rec.geoPoint != null;
				final long time = rec.time;
				float ax = 0, ay = 0, az = 0;
				double latitude = 0, longitude = 0, altitude = 0, speed = 0;
				if(hasAccel)
				{
					ax = rec.acceleration.x;
					ay = rec.acceleration.y;
					az = rec.acceleration.z;
				}
				if( hasGeo)
				{
					latitude = rec.geoPoint.latitude;
					longitude = rec.geoPoint.longitude;
					altitude = rec.geoPoint.altitude;
					speed = rec.geoPoint.speed;
				}
				
				// Records without a fix add no vertex, so the path joins only real fixes;
				// acceleration values are read but never written here.
				if(hasGeo)
					writer.write(longitude + "," + latitude + "," + altitude + "\n");
			}
			
			writer.write("</coordinates>\n");
            writer.write("</LineString>\n");
            writer.write("</Placemark>\n");
			writer.write("</Document>\n");
			writer.write("</kml>\n");
			
			// Reached only when every write above succeeded; any caught exception leaves success
			// false.
			success = true;
		}
		catch (UnsupportedEncodingException ex)
		{
			ex.printStackTrace();
		}
		catch (GdxRuntimeException ex)
		{
			ex.printStackTrace();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			// close stuff
			datReader.close();
			// Closing the writer also closes the zip and file streams beneath it, which finishes
			// the zip. The separate closes below cover the case where the writer was never
			// created.
			if(writer != null)
			{
				try
				{
					writer.close();
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
			}
			if(zos != null)
			{
				try
				{
					zos.close();
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
			}			
			if(os != null)
			{
				try
				{
					os.close();
				}
				catch (IOException ex)
				{
				}
			}
		}

		return success;
	}
	
	/**
	 * Copies the three placemark icons from the internal assets into the zip. An IOException is
	 * printed and skipped, so the archive is still built, only without the icons that come after
	 * the failure.
	 */
	private static void putIcons(ZipOutputStream zos)
	{
		try
		{
			// The files/ paths here must match the href values in the KML style blocks written by
			// build.
			zipFile(
					Gdx.files.internal("images/placemark_green.png"),
					zos,
					"files/placemark_green.png");
			zipFile(
					Gdx.files.internal("images/placemark_yellow.png"),
					zos,
					"files/placemark_yellow.png");
			zipFile(
					Gdx.files.internal("images/placemark_red.png"),
					zos,
					"files/placemark_red.png");
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * The caller's stream stays open across entries. The entry and the file's stream are closed.
	 */
	private static void zipFile(FileHandle fh, ZipOutputStream zos, String zipPath) throws IOException
	{
		// The entry is opened before reading so that the copied bytes land inside it.
		zos.putNextEntry(new ZipEntry(zipPath));
		InputStream is = fh.read();
		try
		{
			copyStream(is, zos);
		}
		finally
		{
			// The asset stream is closed even when copying fails; in that case the exception
			// propagates before closeEntry runs.
			is.close();
		}
		zos.closeEntry();
	}
	
	/**
	 * Like zipFile, but the caller owns the input stream and this method never closes it.
	 */
	private static void zipStream(InputStream is, ZipOutputStream zos, String zipPath) throws IOException
	{
		zos.putNextEntry(new ZipEntry(zipPath));
		copyStream(is, zos);
		zos.closeEntry();
	}
	
	/**
	 * Encodes the bitmap into memory and then copies the bytes into a new entry. Returns true only
	 * when the entry was written and closed; an IOException yields false without a trace.
	 */
	private static boolean zipImage(RaldalorBitmap img, ZipOutputStream zos, String imgFormat, String zipPath)
	{
		boolean ok = false;
		try
		{
			zos.putNextEntry(new ZipEntry(zipPath));
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The image is written in the given format with quality argument 90 into a byte buffer
			// first, because the bitmap writes to an OutputStream while the zip copy reads from an
			// InputStream.
			img.write(baos, imgFormat, 90);
			ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
			copyStream(bais, zos);
			zos.closeEntry();
			ok = true;
		}
		catch (IOException ex)
		{
		}
		return ok;
	}
	
	/**
	 * Copies in 1024-byte chunks until read returns -1. Neither stream is closed, so the caller
	 * keeps control of both.
	 */
	private static void copyStream(InputStream is, OutputStream os) throws IOException
	{
		int len;
		byte[] buf = new byte[1024]; 
		while(true)
		{
			len = is.read(buf);
			if(len == -1) break;
			os.write(buf, 0, len);
		}		
	}
	
	/**
	 * Draws a 400x200 image: a round g-meter on the left, a speed graph at top right and a frontal
	 * (z) acceleration graph at bottom right. Both heads index the newest sample of their ring
	 * buffers, so plots run from oldest on the left to newest on the right.
	 */
	private static RaldalorBitmap buildGraph(
			Acceleration aBuffer[],
			SpeedSample speedBuf[],
			int accHead,
			int speedHead,
			int meterBackTrace,
			String aGraphTitle,
			String sGraphTitle)
	{
		// Worked layout: meterw = meterh = 198, metery = 1; speedw = 198, speedh = 98, speedx =
		// 202, speedy = 0; the acceleration panel has the same size, at accy = 98 + 5 = 103.
		final int w = 200 * 2,
				h = 100 * 2,
				spacer = 5;
		final int meterw = h - 2,
				meterh = meterw,
				meterx = 0,
				metery = (h - meterh) / 2;
		// Meter center is (99, 100), one pixel lower than it is to the right because metery is 1.
		final int meterCenterX = meterx + meterw / 2;
		final int meterCenterY = metery + meterh / 2;
		final int speedw = (w / 2) - 2,
				speedh = (h / 2) - 2,
				speedx = w / 2 + 2,		
				speedy = 0;
		final int accw = speedw,
				acch = speedh,
				accx = speedx,			
				accy = acch + spacer;
		
		RaldalorBitmap img = RaldalorBitmap.creator.create(w, h);
		
		RaldalorPaint p;
		
		// draw speed graph
		img.newPaint().setColor(200, 200, 200, 255).setFillStyle();
		img.drawRect(speedx, speedy, w, speedh);
		float maxSv;
		float speedFactor;
		// With automatic gain, maxSv is later turned into the label value in the configured unit.
		// Example: a 20 m/s peak gives 49 / 20 = 2.45 pixels per m/s.
		if(Config.graphsAutomaticGain)
		{
			maxSv = 0;
			for(int j = 0; j < speedBuf.length; j++)
				if(Math.abs(speedBuf[j].speed) > maxSv) maxSv = Math.abs(speedBuf[j].speed);
			// With automatic gain, the largest absolute speed fills half the graph height. If
			// every speed is 0, the factor is 0 and the graph stays on its middle line.
			speedFactor = maxSv > 0 ? ((speedh / 2f) / maxSv) : 0;
			maxSv = (float)Utils.msToSelectedUm(maxSv);
		}
		else
		{
			maxSv = 0;
			// Fixed gain maps 300 onto half the graph height (49 px); maxSv stays 0 on this
			// branch, so the label shows 0.0.
			speedFactor = ((speedh / 2f) / 300f);
		}
		float colStep = 1.0f / (float)speedBuf.length;
		int lastSrX = speedx, lastSrY = speedy + speedh / 2;
		for(int x = 0; x < speedw; x++)
		{
			// pos spreads the 100 samples across 198 columns, so each sample covers about two
			// columns. The index (head + pos + 1) % length starts at the slot after the newest,
			// which is the oldest; at pos 99 it wraps back to head itself, the newest sample.
			final int pos = (int)((speedBuf.length / (float)speedw) * x);
			final float spd = speedBuf[(speedHead + pos + 1) % speedBuf.length].speed;
			// Positive speed rises above the middle line, and the result is clamped to the panel
			// so large values do not draw outside it.
			float dstY = (speedy + speedh / 2) - (spd * speedFactor);
			if(dstY < speedy) dstY = speedy;
			else if(dstY > speedy + speedh) dstY = speedy + speedh;
			
			// On the first column the previous point is set to the current one, so the first
			// connecting segment has zero length instead of starting at the panel edge.
			if(x == 0) { lastSrX = x + w / 2 + 2; lastSrY = (int)dstY; }
			
			// k runs from 0 for the oldest sample to 0.99 for the newest, so older bars and line
			// segments are drawn darker.
			final float k = pos * colStep;
			float r = k*0.3f;
			float g = k*1.0f;
			float b = k*0.0f;
			float a = 1;

			img.newPaint().setColorF(r, g, b, a);
			// Screen column x + w / 2 + 2 equals speedx + x, so the bars start at the left edge of
			// the panel.
			img.drawLine(
					x + w / 2 + 2,
					speedy + speedh / 2,
					x + w / 2 + 2,
					dstY);
			
			r = k;
			g = 0;
			b = k;
			a = 1;
			
			img.newPaint().setColorF(r, g, b, a).setAntialias(true);
			img.drawLine(
					lastSrX, lastSrY,
					x + w / 2 + 2,
					dstY);
			
			lastSrX = x + w / 2 + 2;
			lastSrY = (int)dstY;
		}
		img.newPaint().setColorF(1,0,0,1);
		img.drawRect(speedx, speedy, w, speedh);
		
		String str;
		RaldalorPaint.Bounds bounds;
		
		str = sGraphTitle;
		p = img.newPaint().setFillStyle().setAntialias(true);
		p.setColorF(1, 1, 1, 1).setFont(RaldalorPaint.SANSSERIF, RaldalorPaint.BOLD | RaldalorPaint.ITALIC, 12f);
		img.drawText(str, speedx + 5, speedy + speedh - 5);
		
		// Truncates to one decimal for the label: 12.37 becomes 12.3.
		maxSv = (int)(maxSv * 10) / 10.0f;		
		str = String.valueOf(maxSv);
		str += " " + Config.getSpeedUmString() + " max";
		bounds = p.getTextBounds(str);
		// bounds.h pushes the max label down by its own text height so that it sits inside the top
		// of the panel.
		img.drawText(str, speedx + 5, (int)(speedy + 5 + bounds.h));
		
		// draw acceleration graph
		img.newPaint().setColor(100, 100, 100, 255).setFillStyle();
		img.drawRect(accx, accy, w, accy + acch);
				
		final float g = Common.G;
		float maxAv; // in G
		float accFactor;
		if(Config.graphsAutomaticGain)
		{
			float maxAbsAz = 0;
			for(int j = 0; j < aBuffer.length; j++)
				if(Math.abs(aBuffer[j].z) > maxAbsAz) maxAbsAz = Math.abs(aBuffer[j].z);
			// The automatic gain uses the largest |z|, reported in G. When all z values are 0, the
			// factor is 0, as with speed.
			maxAv = maxAbsAz / g;
			accFactor = maxAbsAz > 0 ? ((acch / 2f) / maxAbsAz) : 0;
		}
		else
		{
			// Fixed gain maps 3 G onto half the panel height. Example: z = 1.5 G is drawn 49 * 1.5
			// / 3 = 24.5 px from the middle.
			maxAv = 3f;
			accFactor = ((acch / 2f) / (g * maxAv));
		}
		colStep = 1.0f / aBuffer.length;
		lastSrX = accx; lastSrY = accy + acch / 2;
		for(int x = 0; x < accw; x++)
		{
			final int pos = (int)((aBuffer.length / (float)accw) * x);
			final Acceleration a = aBuffer[(accHead + pos + 1) % aBuffer.length];
			final float az = a.z;
			// Unlike speed, positive z is added and therefore drawn below the middle line.
			float dstY = (accy + acch / 2) + az * accFactor;
			if(dstY < accy) dstY = accy;
			else if(dstY > accy + acch) dstY = accy + acch;
			
			if(x == 0) { lastSrX = x + w / 2 + 2; lastSrY = (int)dstY; }
			
			final float k = pos * colStep;
			float r = k*1.0f;
			float gg = k*0.3f;
			float b = k*0.0f;
			float aa = 1;

			img.newPaint().setColorF(r, gg, b, aa);
			img.drawLine(
					x + w / 2 + 2,
					accy + acch / 2,
					x + w / 2 + 2,
					(int)dstY);
			
			r = k;
			gg = k*1.0f;
			b = k*0.0f;
			aa = 1;
			
			img.newPaint().setColorF(r, gg, b, aa).setAntialias(true);
			img.drawLine(
					lastSrX, lastSrY,
					x + w / 2 + 2,
					(int)dstY);
			
			lastSrX = x + w / 2 + 2;
			lastSrY = (int)dstY;
		}
		img.newPaint().setColorF(1,0,0,1);
		img.drawRect(accx, accy, w, accy + acch);
				
		str = aGraphTitle;
		// Reuses the white bold-italic text paint created for the speed titles, so both panels
		// share one font.
		img.setPaint(p);
		img.drawText(str, accx + 5, accy + acch - 5);
		
		// Truncates to two decimals: 1.237 G becomes 1.23 G.
		maxAv = (int)(maxAv * 100) / 100.0f;		
		str = String.valueOf(maxAv);
		str += "G max";
		bounds = p.getTextBounds(str);
		img.drawText(str, accx + 5, (int)(accy + 5 + bounds.h));
		
		// draw meter
		img.newPaint().setColorF(0,0,0,1).setFillStyle();
		img.drawArc(meterx, metery, meterw, meterh, 0, 360);
		
		final float rx = (meterw / 2f) / 2f;
		final float ry = (meterh / 2f) / 2f;
		
		// The meter dot shows only the newest sample; x moves it horizontally and z vertically.
		final Acceleration a = aBuffer[accHead];
		float gx = a.x / g;
		float gz = a.z / g;
		
		// In logarithmic mode both G values pass through Utils.toLog with a second argument of 2
		// before scaling.
		if(Config.logarithmicMeter)
		{
			gx = (float)Utils.toLog(gx, 2);
			gz = (float)Utils.toLog(gz, 2);
		}
		
		final int dotRadius = 5;
		// rx = ry = 49.5 px per G, so 1 G of x moves the dot 49 px to the right. z is subtracted,
		// so positive z moves the dot up.
		final int cx = meterCenterX + (int)(gx * rx);
		final int cy = meterCenterY - (int)(gz * ry);
		
		img.newPaint().setColorF(1,1,0,1).setFillStyle().setAntialias(true);
		img.drawArc(cx - dotRadius, cy - dotRadius, dotRadius*2, dotRadius*2, 0, 360);
		
		// meter rounds
		float g2rad = meterw / 2;
		// g2rad is 99 (198 / 2 by integer division), g1rad is 49.5 and g05rad is 24.75. At 49.5 px
		// per G these are the 2 G, 1 G and 0.5 G rings, matching the dot scale in linear mode.
		float g1rad = g2rad / 2;
		float g05rad = g1rad / 2;
		if(Config.logarithmicMeter)
		{
			g1rad = (float)Utils.toLog(g1rad, g2rad);
			g05rad = (float)Utils.toLog(g05rad, g2rad);
		}
		
		// Each ring is given as its bounding box. For the 1 G ring x2 = (int)(99 - 49.5) = 49 and
		// w2 = 99.
		int x1 = (int)(meterCenterX - g2rad);
		// y starts equal to x because the ring is square, and the y++ below adds the one-pixel
		// difference between meterCenterY (100) and meterCenterX (99).
		int y1 = x1;
		int w1 = (int)(2 * g2rad);
		int h1 = w1;
		int x2 = (int)(meterCenterX - g1rad);
		int y2 = x2;
		int w2 = (int)(2 * g1rad);
		int h2 = w2;
		int x3 = (int)(meterCenterX - g05rad);
		int y3 = x3;
		int w3 = (int)(2 * g05rad);
		int h3 = w3;
		
		// Adding meterx keeps the rings aligned if the meter is moved from x = 0.
		x1 += meterx;
		x2 += meterx;
		x3 += meterx;
		y1++; y2++; y3++;
		
		// lines
		img.newPaint().setStrokeWidth(1.5f).setColorF(1,0,0,1).setAntialias(true);
		// Horizontal and vertical axes through the meter center.
		img.drawLine(meterx, meterCenterY, meterw, meterCenterY);
		img.drawLine(meterCenterX, metery, meterCenterX, metery + meterh);
		
		// rounds
		img.newPaint().setStrokeWidth(1.5f).setColorF(1,1,0,1).setAntialias(true);
		img.drawArc(x1, y1, w1, h1, 0, 360);
		img.newPaint().setStrokeWidth(1.5f).setColorF(0.5f,0.5f,0,1).setAntialias(true);
		img.drawArc(x2, y2, w2, h2, 0, 360);
		img.newPaint().setStrokeWidth(1.5f).setColorF(1,0,0,1).setAntialias(true);
		img.drawArc(x3, y3, w3, h3, 0, 360);
		
		return img;
	}
	
	/**
	 * Returns the points to show as placemarks and, as a side effect, writes one graph PNG per
	 * returned point into zos. Both passes count records in the same way, so indexes found in the
	 * first pass address the same records in the second.
	 */
	private static Collection<SignificantPoint> preprocess(FileHandle dataFile, ZipOutputStream zos)
	{
		// Assumes the data file holds 10 records per second; the history windows and the graph
		// spans depend on it.
		final int recordsPerSecond = 10;
		final int meterBacktraceSamples = METER_BACKTRACE_SECS * recordsPerSecond;
		
		final int aBufLen = ACC_HIST_SECS * recordsPerSecond;
		final int sBufLen = SPEED_HIST_SECS * recordsPerSecond;
		int aBufferHead = 0;
		int sBufferHead = 0;
		
		Acceleration[] aBuffer = new Acceleration[aBufLen];
		SpeedSample[] speedBuf = new SpeedSample[sBufLen];
		
		int i;
		
		// The buffers are filled with fresh objects so buildGraph can read every slot even before
		// 100 records have been seen.
		for(i = 0; i < aBufLen; i++)
			aBuffer[i] = new Acceleration();
		for(i = 0; i < sBufLen; i++)
			speedBuf[i] = new SpeedSample();
		
		// aux params
		float maxAx = 0, minAx = 0,
				maxAy = 0, minAy = 0,
				maxAz = 0, minAz = 0;
		double maxSpeed = 0;
		
		float locMaxAx = 0, locMinAx = 0,
				locMaxAy = 0, locMinAy = 0,
				locMaxAz = 0, locMinAz = 0;
		// A local extreme must exceed 0.25 G on x and z and 1 G on y; smaller swings inside a
		// half-wave are ignored.
		float locThrX = Common.G * 0.25f, locThrY = Common.G, locThrZ = Common.G * 0.25f;
		int locMaxAxIndex = -1, locMaxAyIndex = -1, locMaxAzIndex = -1,
				locMinAxIndex = -1, locMinAyIndex = -1, locMinAzIndex = -1;
		
		final HashSet<Integer> locMaxAxIndexes = new HashSet<Integer>();
		final HashSet<Integer> locMaxAyIndexes = new HashSet<Integer>();
		final HashSet<Integer> locMaxAzIndexes = new HashSet<Integer>();
		final HashSet<Integer> locMinAxIndexes = new HashSet<Integer>();
		final HashSet<Integer> locMinAyIndexes = new HashSet<Integer>();
		final HashSet<Integer> locMinAzIndexes = new HashSet<Integer>();
		
		// A whole-track extreme index stays -1 when no value ever beats the starting 0, for
		// example maxAx when every ax is at most 0, so no point is flagged for it.
		int maxAxIndex = -1, maxAyIndex = -1, maxAzIndex = -1,
				minAxIndex = -1, minAyIndex = -1, minAzIndex = -1,
				maxSpeedIndex = -1;
		
		// create data file reader
		DataFileReader datReader = new DataFileReader(dataFile);
		
		// count is the record ordinal, counting records of any kind, and it is the key shared with
		// the second pass.
		int count = 0; // total samples count
		float prevAx = 0;
		float prevAy = 0;
		float prevAz = 0;
		// first pass
		while(true)
		{
			final Record rec = datReader.getNextRecord();
			if(rec == null) break;
			
			final boolean hasAccel = rec.acceleration != null;
			final boolean hasGeo = rec.geoPoint != null;
			final long time = rec.time;
			float ax = 0, ay = 0, az = 0;
			double latitude = 0, longitude = 0, altitude = 0, speed = 0;
			if(hasAccel)
			{
				ax = rec.acceleration.x;
				ay = rec.acceleration.y;
				az = rec.acceleration.z;
			}
			if( hasGeo)
			{
				speed = rec.geoPoint.speed;
			}
												
			if(hasAccel)
			{
				// check for local maximums and minimums
				if((prevAx < 0 && ax > 0) || (prevAx > 0 && ax < 0))
				{
					// A strict sign change, from negative to positive or back, ends a half-wave:
					// the best indexes found so far are committed and tracking restarts. A value
					// of exactly 0 is not a crossing. The check runs before the current sample is
					// scored, so that sample opens the new half-wave.
					if(locMaxAxIndex != -1)
						locMaxAxIndexes.add(locMaxAxIndex);
					if(locMinAxIndex != -1)
						locMinAxIndexes.add(locMinAxIndex);
					locMaxAx = 0; locMinAx = 0;
					locMaxAxIndex = -1; locMinAxIndex = -1;
				}
				if((prevAy < 0 && ay > 0) || (prevAy > 0 && ay < 0))
				{
					if(locMaxAyIndex != -1)
						locMaxAyIndexes.add(locMaxAyIndex);
					if(locMinAyIndex != -1)
						locMinAyIndexes.add(locMinAyIndex);
					locMaxAy = 0; locMinAy = 0;
					locMaxAyIndex = -1; locMinAyIndex = -1;
				}
				if((prevAz < 0 && az > 0) || (prevAz > 0 && az < 0))
				{
					if(locMaxAzIndex != -1)
						locMaxAzIndexes.add(locMaxAzIndex);
					if(locMinAzIndex != -1)
						locMinAzIndexes.add(locMinAzIndex);
					locMaxAz = 0; locMinAz = 0;
					locMaxAzIndex = -1; locMinAzIndex = -1;
				}
							
				// Because locMaxAx starts at 0 after each reset, only positive values above the
				// threshold qualify. Example: ax = 0.3 G, 0.5 G, 0.2 G, then -0.1 G marks the 0.5
				// G record; the crossing at -0.1 G commits it.
				if(ax > locMaxAx)
					if(Math.abs(ax) > locThrX) { locMaxAx = ax; locMaxAxIndex = count; }
				if(ay > locMaxAy)
					if(Math.abs(ay) > locThrY) { locMaxAy = ay; locMaxAyIndex = count; }
				if(az > locMaxAz)
					if(Math.abs(az) > locThrZ) { locMaxAz = az; locMaxAzIndex = count; }
				if(ax < locMinAx)
					if(Math.abs(ax) > locThrX) { locMinAx = ax; locMinAxIndex = count; }
				if(ay < locMinAy)
					if(Math.abs(ay) > locThrY) { locMinAy = ay; locMinAyIndex = count; }
				if(az < locMinAz)
					if(Math.abs(az) > locThrZ) { locMinAz = az; locMinAzIndex = count; }
				
				// The extremes start at 0, so the maximum is positive and the minimum negative
				// whenever one is found; equal later values keep the first index.
				if(ax > maxAx)
					{ maxAx = ax; maxAxIndex = count; }
				if(ay > maxAy)
					{ maxAy = ay; maxAyIndex = count; }
				if(az > maxAz)
					{ maxAz = az; maxAzIndex = count; }
				if(ax < minAx)
					{ minAx = ax; minAxIndex = count; }
				if(ay < minAy)
					{ minAy = ay; minAyIndex = count; }
				if(az < minAz)
					{ minAz = az; minAzIndex = count; }
				// speed is 0 unless the record also has a fix, so this check only matters for
				// records carrying both parts.
				if(speed > maxSpeed)
					{ maxSpeed = speed; maxSpeedIndex = count; }
				
				// The previous values change only on acceleration records, so fix-only records
				// between them do not hide a zero crossing.
				prevAx = ax;
				prevAy = ay;
				prevAz = az;
			}
			if(hasGeo)
			{
				if(speed > maxSpeed)
					{ maxSpeed = speed; maxSpeedIndex = count; }
			}
			
			count++;
		}
		
		// The first reader is finished; the second pass opens a new one from the start of the
		// file.
		datReader.close();
		// The last half-wave has no zero crossing to close it.
		if(locMaxAxIndex != -1) locMaxAxIndexes.add(locMaxAxIndex);
		if(locMinAxIndex != -1) locMinAxIndexes.add(locMinAxIndex);
		if(locMaxAyIndex != -1) locMaxAyIndexes.add(locMaxAyIndex);
		if(locMinAyIndex != -1) locMinAyIndexes.add(locMinAyIndex);
		if(locMaxAzIndex != -1) locMaxAzIndexes.add(locMaxAzIndex);
		if(locMinAzIndex != -1) locMinAzIndexes.add(locMinAzIndex);
		
		// second pass
		ArrayList<SignificantPoint> pts = new ArrayList<SignificantPoint>();
		// Holds significant points seen since the last fix, so that they can get coordinates when
		// the next fix arrives.
		ArrayList<SignificantPoint> noCoordsPointsStack = new ArrayList<SignificantPoint>();
		GeoPoint lastGeo = null;
		long lastGeoTime = 0;
		double lastSpeed = 0;
		final DataFileReader datReaderPass2 = new DataFileReader(dataFile);
		count = 0;
		while(true)
		{
			final Record rec = datReaderPass2.getNextRecord();
			if(rec == null) break;
			
			boolean isSignificative = false;
			boolean isLocMaxAx = false, isLocMaxAy = false, isLocMaxAz = false,
					isLocMinAx = false, isLocMinAy = false, isLocMinAz = false,
					isMaxAx = false, isMaxAy = false, isMaxAz = false,
					isMinAx = false, isMinAy = false, isMinAz = false,
					isMaxSpeed = false;
			// A record can match several sets at once, and then one point carries all of the
			// matching flags.
			if(locMaxAxIndexes.contains(count)) { isSignificative = true; isLocMaxAx = true; }
			if(locMaxAyIndexes.contains(count)) { isSignificative = true; isLocMaxAy = true; }
			if(locMaxAzIndexes.contains(count)) { isSignificative = true; isLocMaxAz = true; }
			if(locMinAxIndexes.contains(count)) { isSignificative = true; isLocMinAx = true; }
			if(locMinAyIndexes.contains(count)) { isSignificative = true; isLocMinAy = true; }
			if(locMinAzIndexes.contains(count)) { isSignificative = true; isLocMinAz = true; }
			if(maxAxIndex == count) { isSignificative = true; isMaxAx = true; }
			if(maxAyIndex == count) { isSignificative = true; isMaxAy = true; }
			if(maxAzIndex == count) { isSignificative = true; isMaxAz = true; }
			if(minAxIndex == count) { isSignificative = true; isMinAx = true; }
			if(minAyIndex == count) { isSignificative = true; isMinAy = true; }
			if(minAzIndex == count) { isSignificative = true; isMinAz = true; }
			if(maxSpeedIndex == count) { isSignificative = true; isMaxSpeed = true; }
			
			final boolean hasAccel = rec.acceleration != null;
			final boolean hasGeo = rec.geoPoint != null;
			GeoPoint geoCoords = null;
			final long time = rec.time;
			float ax = 0, ay = 0, az = 0;
			double latitude = 0, longitude = 0, altitude = 0, speed = 0;
			if(hasAccel)
			{
				ax = rec.acceleration.x;
				ay = rec.acceleration.y;
				az = rec.acceleration.z;
			}
			if(hasGeo)
			{
				latitude = rec.geoPoint.latitude;
				longitude = rec.geoPoint.longitude;
				altitude = rec.geoPoint.altitude;
				speed = rec.geoPoint.speed;
				
				geoCoords = rec.geoPoint;
				
				if(!noCoordsPointsStack.isEmpty())
				{
					if(lastGeo == null)
					{
						for(i = 0; i < noCoordsPointsStack.size(); i++)
						{
							final SignificantPoint curPt = noCoordsPointsStack.get(i);
							curPt.interpolated = true;
							// With no earlier fix to interpolate from, queued points share this
							// fix's GeoPoint object and speed.
							curPt.coords = geoCoords;
							curPt.speed = speed;
						}						
					}
					else
					{
						final double deltaSpeed = speed - lastSpeed;
						final long deltaTime = time - lastGeoTime;
						final double deltaLat = latitude - lastGeo.latitude;
						final double deltaLon = longitude - lastGeo.longitude;
						final double deltaAlt = altitude - lastGeo.altitude;
						
						for(i = 0; i < noCoordsPointsStack.size(); i++)
						{
							final SignificantPoint curPt = noCoordsPointsStack.get(i);
							curPt.interpolated = true;
							
							// interpolated speed = lastSpeed + (deltaTimeFactor * deltaSpeed)
							// interpolated latitude = lastLat + (deltaTimeFactor * deltaLat)
							// interpolated longitude = lastLon + (deltaTimeFactor * deltaLon)
							// interpolated altitude = lastAlt + (deltaTimeFactor * deltaAlt)
							
							final double kTime = (1.0 / (double)deltaTime) * (curPt.time - lastGeoTime);
							// kTime is the fraction of the time gap elapsed at the point. Example:
							// fixes at 1000 and 2000 and a point at 1300 give 0.3, so latitude
							// 45.0 to 45.1 interpolates to 45.03.
							final double intSpeed = lastSpeed + (kTime * deltaSpeed);
							final double intLat = lastGeo.latitude + (kTime * deltaLat);
							final double intLon = lastGeo.longitude + (kTime * deltaLon);
							final double intAlt = lastGeo.altitude + (kTime * deltaAlt);
							
							// A new GeoPoint is made for the point, so interpolation never changes
							// the shared last fix.
							curPt.coords = new GeoPoint();
							curPt.coords.speed = intSpeed;
							curPt.coords.latitude = intLat;
							curPt.coords.longitude = intLon;
							curPt.coords.altitude = intAlt;
							curPt.speed = intSpeed;
						}
					}
				}
				// Every queued point is resolved by this fix, so the queue empties.
				noCoordsPointsStack.clear();
				
				lastGeo = geoCoords;
				lastGeoTime = time;
				lastSpeed = speed;
			}
			
			// The head is advanced before writing, so it always indexes the newest sample and head
			// + 1 the oldest. Records without acceleration store zeros.
			aBufferHead = (aBufferHead + 1) % aBuffer.length;
			
			aBuffer[aBufferHead].time = time;
			aBuffer[aBufferHead].x = ax;
			aBuffer[aBufferHead].y = ay;
			aBuffer[aBufferHead].z = az;
			
			sBufferHead = (sBufferHead + 1) % speedBuf.length;
			
			// Between fixes the last known speed is repeated; before the first fix it is 0.
			speedBuf[sBufferHead].speed = (float)lastSpeed;
			speedBuf[sBufferHead].time = time;
			
			if(isSignificative)
			{
				final SignificantPoint pt = new SignificantPoint();
				pt.time = time;
				// A point without its own fix temporarily takes the last fix and waits in the
				// queue; a later fix replaces these values by interpolation.
				if(geoCoords == null)
				{
					pt.coords = lastGeo;
					pt.speed = lastSpeed;
					noCoordsPointsStack.add(pt);
				}
				else
				{
					pt.coords = geoCoords;
					pt.speed = speed;
				}
				// Only points with some coordinates are kept and get a graph, so a point seen
				// before the first fix is never returned.
				if(pt.coords != null)
				{
					pts.add(pt);
					
					// The graph is drawn now, while the buffers hold the 10 seconds leading up to
					// this record.
					final RaldalorBitmap graphImage = buildGraph(
							aBuffer,
							speedBuf,
							aBufferHead,
							sBufferHead,
							meterBacktraceSamples,
							"front acceleration, " + ACC_HIST_SECS + " secs.",
							"speed, " + SPEED_HIST_SECS + " secs.");
					if(graphImage != null)
					{
						// Naming the image by record ordinal keeps the entry names distinct,
						// because each record creates at most one point.
						zipImage(graphImage, zos, "png", "files/graphs/" + count + ".png");
						pt.hasGraph = true;
						pt.graphPath = "files/graphs/" + count + ".png";
					}
					
					if(isMaxAx) pt.maxAx = true;
					if(isMaxAy) pt.maxAy = true;
					if(isMaxAz) pt.maxAz = true;
					if(isMinAx) pt.minAx = true;
					if(isMinAy) pt.minAy = true;
					if(isMinAz) pt.minAz = true;
					if(isMaxSpeed) pt.maxSpeed = true;
					if(isLocMaxAx) pt.locMaxAx = true;
					if(isLocMaxAy) pt.locMaxAy = true;
					if(isLocMaxAz) pt.locMaxAz = true;
					if(isLocMinAx) pt.locMinAx = true;
					if(isLocMinAy) pt.locMinAy = true;
					if(isLocMinAz) pt.locMinAz = true;
					// These are the record's own values, 0 when the record has no acceleration
					// part.
					pt.ax = ax; pt.ay = ay; pt.az = az;
				}
			}
			
			count++;			
		}
		datReaderPass2.close();
		
		return pts;
	}
	
	/**
	 * Writes to a fixed track.kmz in the shares directory, replacing any earlier file with that
	 * name.
	 */
	public static void build(FileHandle dataFile)
	{
		final FileHandle kmzFile = Gdx.files.absolute(Config.extStorePath + "/" + Config.sharesDir + "/track.kmz");
		KmzTrackBuilder.build(dataFile, kmzFile);
	}
	
	/**
	 * Names the output one above the highest existing track_N.kmz, so existing tracks are not
	 * overwritten. With no files, it writes track_1.kmz. A .kmz file with an underscore but a
	 * non-numeric suffix is skipped.
	 */
	public static void build()
	{
		// find the highest existing track number
		final FileHandle libDir = Gdx.files.absolute(Config.extStorePath + File.separator + Config.sharesDir);
		final FileHandle list[] = libDir.list(".kmz");
		int maxCount = 0;
		for(int i = 0; i < list.length; i++)
		{
			final String fName = list[i].name();
			int index = fName.lastIndexOf("_");
			if(index != -1)
			{
				// Strips the underscore prefix and the four-character .kmz suffix: track_7.kmz
				// yields 7.
				final String count = fName.substring(index + 1, fName.length() - 4);
				final int intCount;
				try
				{
					intCount = Integer.parseInt(count);
				}
				catch (NumberFormatException ex)
				{
					continue;
				}
				if(intCount > maxCount) maxCount = intCount;
			}
		}
				
		final FileHandle nextFile = Gdx.files.absolute(
				Config.extStorePath + File.separator + Config.sharesDir +
				File.separator + "track_" + (maxCount + 1) + ".kmz");
		// The source is the recorded data file named in Config, read from the same shares
		// directory.
		KmzTrackBuilder.build(Gdx.files.absolute(Config.extStorePath + File.separator + Config.sharesDir +
				File.separator + Config.recDataFileName), nextFile);
	}
}
