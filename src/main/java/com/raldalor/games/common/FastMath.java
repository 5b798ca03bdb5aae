/*
 * Approximates sine and cosine by lookup in tables that init builds, with two pi divided by the
 * chosen precision as the entry count. Lookups truncate the angle to a table index, wrap it modulo
 * the table size and shift negatives up, so init must run before sin or cos.
 */
package com.raldalor.games.common;

public class FastMath
{
    private static final double TWOPI = 6.283185307179586;
    private static double[] sinTable = null, cosTable = null;
    private static int nSteps = 0;
    private static double precision = 0;

    public static void init(double anglePrecision)
    {
    	precision = anglePrecision;
    	nSteps = (int) (TWOPI/precision);
    	
		initSinTable();
		initCosTable();
    }
    
    private static void initCosTable()
    {
    	cosTable = new double[nSteps];
    	
		for (int s = 0; s < nSteps; s++)
		{
			double ang = (TWOPI/nSteps)*s;
			cosTable[s] = (float) Math.cos(ang);
		}    	
    }
    private static void initSinTable()
    {
    	sinTable = new double[nSteps];
    	
		for (int s = 0; s < nSteps; s++)
		{
			double ang = (TWOPI/nSteps)*s;
			sinTable[s] = (float) Math.sin(ang);
		}    	
    }
    public static double sin(double ang)
    {
    	// With precision 0.5 there are 12 entries; sin(-1.0) gives -2 % 12 = -2, shifted up to
    	// index 10.
    	int index = ((int)(ang/precision)) % nSteps;
    	if (index < 0) index+=nSteps;    	
		return sinTable[index];
    }

    public static double cos(double ang)
    {
    	int index = ((int)(ang/precision)) % nSteps;
    	if (index < 0) index+=nSteps;
    	return cosTable[index];
    }    
}
