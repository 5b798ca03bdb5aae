/*
 * A finite impulse response filter that keeps the last len inputs in a circular delay line. Each
 * getOutput stores the sample at head, sums each coefficient times an older sample, then advances
 * head. All coefficients start at zero.
 */
package com.raldalor.apps.geemeter.filters;

public class FirFilter implements Filter {
	private int len = 0;
	private double[] delayLine = null;
	private double[] coefficients = null;
	private int head = 0;
	
	
	
	public FirFilter(int len) {
		this.len = len;
		
		delayLine = new double[len];
		coefficients = new double[len];
	}
	
	
	/**
	 * An out-of-range order changes nothing and returns false.
	 */
	public boolean setCoefficient(int order, double coef) {
		if(order >= 0 && order < coefficients.length) {
			coefficients[order] = coef;
			return true;
		}
		return false;
	}
	
	public double getCoefficient(int order) {
		if(order >= 0 && order < coefficients.length) {
			return coefficients[order];
		}
		return 0.0;
	}
	
	
	
	// returns the output of the filter and then advances the delay line head
	public double getOutput(double input) {
		
		delayLine[head] = input;
		
		
		
		double out = 0.0;
		int index = head;
		// Stepping index backwards pairs coefficient 0 with the newest sample; for example, len 3
		// and head 0 read slots 0, 2 and 1.
		for(int i=0; i<len; i++) {
			out += coefficients[i] * delayLine[index];
			
			index--;
			if(index < 0)
				index = len-1;
		}
		
		
		head = head + 1;
		if(head >= len)
			head = 0;
			
		return out;
	}
}
