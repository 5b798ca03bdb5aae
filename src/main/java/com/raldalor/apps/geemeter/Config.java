/*
 * Holds the app settings as static fields with defaults and stores them as "KEY = value" lines in
 * a local libGDX file. save writes every setting in that form. read parses the file line by line
 * and applies only the keys and values it recognises, so anything missing or unrecognised keeps
 * its current value. Key names must match between save and read for a setting to survive a
 * restart.
 */
package com.raldalor.apps.geemeter;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class Config {
	
	public static final float MIN_TIRE_COOLING_FACTOR = 1.1f;
	public static final float DEF_TIRE_COOLING_FACTOR = 2.5f;
	public static final float MAX_TIRE_COOLING_FACTOR = 5.0f;
	
	public static final int FWD = 0;
	public static final int RWD = 1;
	public static final int WD4 = 2;
	
	public static final int KMH = 0;
	public static final int MPH = 1;

	private static final String fName = "GeeMeter.conf";

	public static String recDataFileName = "recdata.zip";
	
	/**
	 * save always writes FIRST_RUN = FALSE, so firstRun is true only until a saved file has been
	 * read back.
	 */
	public static boolean firstRun = true;
	public static String extStorePath = null;

	public static String sharesDir = "shares";
	public static String recDir = "records";
	
	public static int wheelsDriveSystem = FWD;
	
	public static boolean graphsAutomaticGain = true;
	public static boolean meterAutomaticGain = false;
	public static boolean doFiltering = true;
	public static boolean logarithmicMeter = true;
	public static float wheelsCoolingFactor = DEF_TIRE_COOLING_FACTOR;
	public static int speedUm = KMH;
	
	/**
	 * Any value other than KMH gives mph.
	 */
	public static String getSpeedUmString()
	{
		if(speedUm == KMH)
			return "km/h";
		else
			return "mph";
	}
	

	public static boolean save() 
	{
		boolean result = false;
		FileHandle fh = Gdx.files.local(fName);                        
		// write(false) replaces the file; the stream is opened before the try, so a failure to
		// open it throws out of save instead of returning false.
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fh.write(false)));

		try
		{
			writer.write("FIRST_RUN = FALSE\n");
			writer.write("WHEELS_DRIVE_SYSTEM = " + wheelsDriveSystem + "\n");
			writer.write("GRAPHS_AUTOMATIC_GAIN = " + (graphsAutomaticGain ? "TRUE" : "FALSE") + "\n");
			writer.write("METER_AUTOMATIC_GAIN = " + (meterAutomaticGain ? "TRUE" : "FALSE") + "\n");
			writer.write("DO_FILTERING = " + (doFiltering ? "TRUE" : "FALSE") + "\n");
            // The key is spelled as read expects it; changing one spelling without the other loses
            // the setting.
            writer.write("LOCARITHMIC_METER = " + (logarithmicMeter ? "TRUE" : "FALSE")  + "\n");
            writer.write("WHEELS_COOLING_FACTOR = " + wheelsCoolingFactor + "\n");
            writer.write("SPEED_UM = " + speedUm + "\n");
					
			result = true;
		}
		catch(IOException ioe)
		{
			ioe.printStackTrace();				
		}
		finally
		{                
			// A failed close also makes the result false, since buffered text may first be flushed
			// when the writer closes.
			try { writer.close(); } catch (IOException e1) { e1.printStackTrace(); result = false; }
		}		

		return result;
	}

	public static boolean read() 
	{
		boolean result = false;

		// Filled once with the libGDX local storage path unless already set.
		if(extStorePath == null)
			extStorePath = Gdx.files.getLocalStoragePath();
		
		FileHandle fh = Gdx.files.local(fName);     
		
		// With no file, read returns false and every setting keeps its current value.
		if(fh.exists()) // No need to create it.
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(fh.read()));
			
			try
			{
				String nextLine;
				
				while ((nextLine = reader.readLine()) != null)
				{
					// Splits at the first '=', e.g. " speed_um = 1" gives key SPEED_UM and value
					// "1"; lines without '=' are skipped.
					int sepIndex = nextLine.indexOf("=");					
					if(sepIndex != -1) // Will ignore invalid lines
					{
						String key = nextLine.substring(0, sepIndex).trim().toUpperCase();
						String value = (nextLine.substring(sepIndex + 1)).trim();

						if(key.equals("FIRST_RUN"))
						{							
							// Values other than TRUE or FALSE, in any case, leave the setting
							// unchanged.
							if(value.equalsIgnoreCase("FALSE"))
								firstRun = false;							
								
							if(value.equalsIgnoreCase("TRUE"))
								firstRun = true;
						}
						
						if(key.equals("WHEELS_DRIVE_SYSTEM"))
						{
							// Integer values are compared as text, so "01" or "1.0" are ignored.
							if(value.equals(Integer.toString(FWD)))
								wheelsDriveSystem = FWD;
							
							if(value.equals(Integer.toString(RWD)))
								wheelsDriveSystem = RWD;
							
							if(value.equals(Integer.toString(WD4)))
							    wheelsDriveSystem = WD4;								
						}
						
						// A second key for graphsAutomaticGain that save never writes; if both
						// keys appear, the later line wins.
						if(key.equals("AUTOMATIC_GAIN"))
						{							
							if(value.equalsIgnoreCase("FALSE"))
								graphsAutomaticGain = false;							
								
							if(value.equalsIgnoreCase("TRUE"))
								graphsAutomaticGain = true;
						}

						if(key.equals("GRAPHS_AUTOMATIC_GAIN"))
						{							
							if(value.equalsIgnoreCase("FALSE"))
								graphsAutomaticGain = false;							
								
							if(value.equalsIgnoreCase("TRUE"))
								graphsAutomaticGain = true;
						}

						if(key.equals("METER_AUTOMATIC_GAIN"))
						{							
							if(value.equalsIgnoreCase("FALSE"))
								meterAutomaticGain = false;							
								
							if(value.equalsIgnoreCase("TRUE"))
								meterAutomaticGain = true;
						}
						
						if(key.equals("DO_FILTERING"))
						{							
							if(value.equalsIgnoreCase("FALSE"))
								doFiltering = false;							
								
							if(value.equalsIgnoreCase("TRUE"))
								doFiltering = true;
						}
						
                        if(key.equals("LOCARITHMIC_METER"))
                        {                           
                            if(value.equalsIgnoreCase("FALSE"))
                            	logarithmicMeter = false;                           
                                
                            if(value.equalsIgnoreCase("TRUE"))
                            	logarithmicMeter = true;
                        }

                        if(key.equals("WHEELS_COOLING_FACTOR"))
                        {                           
                            // A non-numeric value throws NumberFormatException, which the
                            // IOException handler does not catch; numbers outside 1.1..5.0, e.g.
                            // 1.0, fall back to 2.5.
                            wheelsCoolingFactor = Float.parseFloat(value);         
                            if(wheelsCoolingFactor < MIN_TIRE_COOLING_FACTOR || wheelsCoolingFactor > MAX_TIRE_COOLING_FACTOR) {
                            	wheelsCoolingFactor = DEF_TIRE_COOLING_FACTOR;        
                            }
                        }

                        if(key.equals("SPEED_UM"))
                        {                           
                            if(value.equals(Integer.toString(KMH)))
                            	speedUm = KMH;                           
                                
                            if(value.equals(Integer.toString(MPH)))
                            	speedUm = MPH;
                        }
					}
				}

				// Reached once the whole file is read, even if every line was ignored.
				result = true;
			}
			catch(IOException ioe)
			{
				ioe.printStackTrace();				
			}
			finally
			{                
				try { reader.close(); } catch (IOException e1) { e1.printStackTrace(); }
			}
		}		

		return result;
	}

}
