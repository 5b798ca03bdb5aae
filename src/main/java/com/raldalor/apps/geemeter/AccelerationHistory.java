/*
 * Keeps Acceleration samples from the last given number of seconds in time order and resamples
 * them into an array of any length; addData and getSamples work under the same lock.
 */
package com.raldalor.apps.geemeter;

import java.util.ArrayList;
import java.util.Collections;

public class AccelerationHistory {
	
	private Object bufferMutex = null;
	private ArrayList<Acceleration> buffer = null;
	
	private int millis = 0;
	
	public AccelerationHistory(int seconds)
	{
		bufferMutex = new Object();
		buffer = new ArrayList<Acceleration>();		
		millis = seconds * 1000;		
	}
	
	public void clear()
	{
		synchronized (bufferMutex)
		{
			buffer.clear();
		}
	}
	
	public void removeOldData()
	{
		long now = System.currentTimeMillis();
		long min = now - millis;
		
		while(!buffer.isEmpty() && buffer.get(0).time < min)
			buffer.remove(0);
	}
	
	public void addData(Acceleration acc)
	{
		long now = System.currentTimeMillis();
		
		// Samples stamped later than now are dropped.
		if(acc.time <= now)
		{
			synchronized (bufferMutex)
			{
				removeOldData();
				
				buffer.add(buffer.size(), acc);
				Collections.sort(buffer);				
			}
		}
	}

	
	public Acceleration[] getSamples(Acceleration[] samples)	
	{		
		synchronized (bufferMutex) 
		{
			// Picks evenly spaced indexes: 100 samples into 10 slots gives k=10 and indexes 0, 10,
			// ..., 90, while 3 into 6 gives 0, 0, 1, 1, 2, 2. The buffer must hold at least one
			// sample.
			float k = (float)buffer.size() / (float)samples.length;
			
			for(int s = 0; s < samples.length; s++)
			{
				int d = (int)(s * k);
				if(d > buffer.size() - 1)
					d = buffer.size() - 1;
				
				samples[s] = buffer.get(d).cpy();					
			}
					
			return samples;
		}
	}
}
