package com.raldalor.utils;

import com.badlogic.gdx.Gdx;

/** Um Utils
 * 
 */
public class Um {
	
	/**
	 * The density is cached lazily; 0 means it has not been read yet.
	 */
	private static float density = 0f;
	
	/**
	 * Ritorna le unità in pixel relative alla stringa specificata.
	 * @param str la stringa da valutare
	 * @return il valore in pixel, 0 se la stringa non è valida
	 */
	public static float getPixels(String str) {
		float retVal = 0f;
		
		if (str == null) {
			retVal = 0f;
		} else {
			str = str.trim();
			try {
				// A bare number is taken as pixels: "12" gives 12.
				retVal = Float.parseFloat(str);
			} catch (Exception e) {
				// The suffix is case-sensitive; an unknown suffix or a bad number returns 0.
				if (str.endsWith("px")) {
					try {
						retVal = Float.parseFloat(str.substring(0, str.length() - 2).trim());
					} catch (Exception e2) {
						
					}
				} else if (str.endsWith("dp")) {
					try {
						// dp is multiplied by the screen density: "10dp" at density 1.5 gives 15.
						retVal = Float.parseFloat(str.substring(0, str.length() - 2).trim());
						// If the density really is 0, it is re-read on every call.
						if (density == 0f) density = Gdx.graphics.getDensity();
						retVal *= density;
					} catch (Exception e3) {
					}
				}
			}
		}
		
		return retVal;
	} // Um.getPixels
	
} // Um
