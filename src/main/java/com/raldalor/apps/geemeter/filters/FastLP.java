/*
 * Smooths three-axis samples with a first-order low-pass filter whose smoothing weight depends on
 * the time since the previous sample. Each call updates the stored previous timestamp and the
 * filtered vector, and the first interval is measured from construction. The returned array is the
 * filter's own field, so the next call overwrites it. main runs sine frequencies from 0 to 5 Hz
 * through a fresh filter each and writes the output as 16-bit samples.
 */
package com.raldalor.apps.geemeter.filters;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FastLP {
	private float timeConstant = 0.1f;
	private float alpha = 0.9f;
	
	private float dt = 0.0f;
	private double timestamp = System.nanoTime();
	private double timestampOld = System.nanoTime() / 1000000000.0;
	private float[] filtered = new float[]{0.0f, 0.0f, 0.0f};
	private float[] input = new float[]{0.0f, 0.0f, 0.0f};
	
	private int count = 0;
	
	public FastLP() { }
	
	public FastLP(float tc) {
		this.timeConstant = tc;
	}
	
	/**
	 * Stamps the sample with the current System.nanoTime.
	 */
	public float[] addSamples(float[] acceleration) {
		timestamp = System.nanoTime();
		
		return addSamples(acceleration, timestamp);
	}
	
	/**
	 * ts is in nanoseconds. acceleration may hold at most three values, since a longer array makes
	 * arraycopy throw.
	 */
	public float[] addSamples(float[] acceleration, double ts) {
		timestamp = ts;
		
		double tsSeconds = timestamp / 1000000000.0;
		// Seconds in doubles: a float cannot tell apart readings 20 ms apart after hours of uptime.
		dt = (float)(tsSeconds - timestampOld);
		timestampOld = tsSeconds;
				
		// filtering
		
		System.arraycopy(acceleration, 0, input, 0, acceleration.length);
		
		// calculate alpha
		count++;
		// For example, tc 0.1 and dt 0.02 give alpha 0.1 / 0.12 ≈ 0.833, so the new sample gets
		// weight 0.167; longer gaps let more of the input through.
		alpha = timeConstant / (timeConstant + dt);
		
		// do a lowpass 1st order filter
		filtered[0] = alpha * filtered[0] + (1 - alpha) * input[0];
		filtered[1] = alpha * filtered[1] + (1 - alpha) * input[1];
		filtered[2] = alpha * filtered[2] + (1 - alpha) * input[2];
		
		return filtered;
	}
	
	
	// Test run: writes the filtered response of sine sweeps to a raw 16-bit file
	public static void main(String[] args) {
		OutputStream os = null;
		try {
			os = new FileOutputStream("out.raw");
			
			int sr = 50;
			float tc = 1.0f;
			float twopi = (float)(2*Math.PI);
			float ts = (1.0f / (float)sr);
			float t = 0.0f, gt = 0.0f;
			for(float f = 0.0f; f < 5.0f; f+=0.1) {
				System.out.print("Freq: " + f + " | t: " + gt);
				gt += t;
				t = 0.0f;
				// A new filter for each frequency, so no state carries over between runs.
				FastLP lp = new FastLP(tc);
				float peak = 0.0f;
				// Each frequency gets one second of samples at 50 per second; t in seconds is
				// multiplied by 1e9 to pass as nanoseconds.
				for(int s = 0; s < sr; s++) {
					float o = (float)Math.sin(twopi * f * t);
					o = lp.addSamples(new float[]{o, 0.0f, 0.0f}, t*1000000000)[0];
					
					if(o > peak)
						peak = o;
					
					// Maps -1..1 onto 0..65535, so 0 becomes 32767; values outside that range are
					// clamped.
					int io = (int)(65535.0f * ((1.0f+o) / 2.0f));
					if(io < 0)
						io = 0;
					if(io > 65535)
						io = 65535;
					
					// The low byte is written first, which makes the output little-endian.
					int b1 = io & 0xff;
					int b2 = (io >> 8) & 0xff;
					
					os.write(b1);
					os.write(b2);
					
					t += ts;
				}
				
				System.out.println(" | Peak: " + peak);
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if(os != null) {
			try { os.close(); } catch (IOException e) { e.printStackTrace(); }
		}
	}
}
