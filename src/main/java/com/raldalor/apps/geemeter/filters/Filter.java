/*
 * Maps each input sample to one output sample, with one call per sample.
 */
package com.raldalor.apps.geemeter.filters;

public interface Filter {
	public double getOutput(double input);
}
