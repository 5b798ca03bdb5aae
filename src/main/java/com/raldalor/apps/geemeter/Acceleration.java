/*
 * A timestamped three-axis sample with public fields; ordering is by time alone, which lets
 * Collections.sort keep AccelerationHistory in time order.
 */
package com.raldalor.apps.geemeter;

public class Acceleration implements Comparable<Acceleration> {
    public long time = 0;
    public float x = 0;
    public float y = 0;
    public float z = 0;

    public void set(long time, float x, float y, float z)
    {
        // A time of -1 means stamp the sample with the current wall-clock milliseconds.
        if(time == -1)
            this.time = System.currentTimeMillis();
        else
            this.time = time;

        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Acceleration cpy()
    {
        Acceleration c = new Acceleration();
        c.time = this.time;
        c.x = this.x; 
        c.y = this.y; 
        c.z = this.z; 

        return c;
    }

	@Override
	public int compareTo(Acceleration other) {
		
		return(time < other.time) ? -1 : (
			   (time > other.time) ?  1 :
			    0);
		
	}
    
}
