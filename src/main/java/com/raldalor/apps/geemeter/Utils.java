/*
 * Formatting and unit helpers for speeds, accelerations, dates and a signed log scale.
 */
package com.raldalor.apps.geemeter;

import com.raldalor.utils.Messages;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class Utils {
	
	/**
	 * Month 1 comes from Messages, 2 to 12 are fixed English names, and any other value gives an
	 * empty string.
	 */
	public static String getMonthName(int m) {
		String s = "";
		switch (m) {
			case 1 : s = Messages.get("JANUARY"); break;
			case 2 : s = "February"; break;
			case 3 : s = "March"; break;
			case 4 : s = "April"; break;
			case 5 : s = "May"; break;
			case 6 : s = "June"; break;
			case 7 : s = "July"; break;
			case 8 : s = "August"; break;
			case 9 : s = "September"; break;
			case 10 : s = "October"; break;
			case 11 : s = "November"; break;
			case 12 : s = "December"; break;
		}
		return s;
	}
	
	public static double msToKmh(double ms) {
		double kmh = ms * 3600.0 / 1000.0;
		// Truncates toward zero to two decimals; e.g. 2.777 m/s is 9.9972 km/h and returns 9.99.
		return ((int) (kmh * 100.0)) / 100.0;
	}

	public static double msToMph(double ms) {
		double mph = ms * 3600.0 / 1000.0 * 0.62137; 
		return ((int) (mph * 100.0)) / 100.0;
	}

	public static double msToSelectedUm(double ms) {
		return Config.speedUm == Config.KMH ? Utils.msToKmh(ms) : Utils.msToMph(ms);
	}
	
	public static double msToG(double ms) {
		double g = ms / Common.G;
		return ((int) (g * 100.0)) / 100.0;
	}
	
	public static String tsToString(long ts) {
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(ts);
		// Calendar months start at 0, hence the +1; HOUR 0 is shown as 12, so midnight prints as
		// 12:00:00 AM.
		return String.format("%d %s %d, %d:%02d:%02d %s", 
			cal.get(Calendar.DAY_OF_MONTH),
			getMonthName(cal.get(Calendar.MONTH) + 1),
			cal.get(Calendar.YEAR),
			(cal.get(Calendar.HOUR) == 0 ? 12 : cal.get(Calendar.HOUR)),
			cal.get(Calendar.MINUTE),
			cal.get(Calendar.SECOND),
			(cal.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM" ));
	}
	
	public static double toLog(double v, double max) {
		double absV = Math.abs(v);
		// The sign is kept and v = 0 gives 0; v = max gives log10(11) / 1.04, about 1.001, times
		// max.
		double out = Math.log10(10.0 * absV / max + 1.0) / 1.04;
		if (v < 0) {
			out = -out;
		}
		return out * max;
	}
}
