/*
 * Turns accelerometer events into calibrated samples. newValue drops events that come less than
 * MILLI_PERIOD after the last accepted one and runs the rest through FastLP, swapping x and y in
 * portrait. It then either adds them to the calibration sums, or subtracts the calibration vector
 * and stores the result in two circular buffers, one raw and one passed through per-axis FIR
 * filters. Every REC_MILLI_PERIOD the filtered sample may also go to Common.recorder with a value
 * popped from Common.track. Readers get copies taken under the static mutex.
 */
package com.raldalor.apps.geemeter;

import com.badlogic.gdx.math.Vector3;
import com.raldalor.apps.geemeter.filters.FastLP;
import com.raldalor.apps.geemeter.filters.FirFilter;
import com.raldalor.apps.geemeter.filters.LP2hzSR50;

/**
 * VERY IMPORTANT NOTE FOR UNDERSTANDING THIS CLASS:
 * On portrait orientation, values X and Y of the accelerometer are swapped!!
 * Next code takes care of it.
 */

public class AccelerometerListener implements SensorListener {

    public static final int HISTORY_SECS = 5;
    public static final long MILLI_PERIOD = 20; // 50Hz sample rate
    public static final long REC_MILLI_PERIOD = 100; // 10Hz sample rate    
    public static final int SAMPLE_RATE = 50;
    public static final int REC_SAMPLE_RATE = 10;
    /**
     * G / 100, about 0.0981.
     */
    public static final double MIN_THRESHOLD_VALUE = Common.G / 100f;
    /**
     * 5 seconds at 50 samples per second, so 250 slots in each buffer.
     */
    public static final int BUFFER_SIZE = HISTORY_SECS * SAMPLE_RATE ;

    /**
     * Static, so all instances share one lock.
     */
    public static Object mutex = new Object();

    private FirFilter axFilter;
    private FirFilter ayFilter;
    private FirFilter azFilter;
    FastLP lpFilter = new FastLP();

    private Vector3 calibration = new Vector3();

    private int calibrationCount = 0;

    private boolean calibrating = false;

    private long prevTime = 0;
	private long prevRecTime = 0;

    /**
     * Next slot to write, which once the buffer has wrapped is also the oldest sample.
     */
    private int bufferHead = 0;
    private Acceleration[] buffer = new Acceleration[BUFFER_SIZE];
    private Acceleration[] bufferLP = new Acceleration[BUFFER_SIZE];
    private Acceleration lastValue = new Acceleration();
    private Acceleration prevValue = new Acceleration();

    private boolean portrait = false;

    public AccelerometerListener(boolean portrait) 
    {
        super();

    	axFilter = new LP2hzSR50();
    	ayFilter = new LP2hzSR50();
    	azFilter = new LP2hzSR50();

        for(int i = 0; i < BUFFER_SIZE; i++)
        {
            buffer[i] = new Acceleration();
            bufferLP[i] = new Acceleration();
        }

        this.portrait = portrait;
    }

    public void resetBuffer()
    {
        synchronized (mutex)
        {
            for(int i = 0; i < BUFFER_SIZE; i++)
            {
                buffer[i].x = 0;
                buffer[i].y = 0;
                buffer[i].z = 0;
                bufferLP[i].x = 0;
                bufferLP[i].y = 0;
                bufferLP[i].z = 0;
            }
        }
    }

    @Override
    public void newValue(SensorEvent event)
    {
        long time = event.timestamp;
        long delta = time - prevTime;
        long recDelta = time - prevRecTime;        

        // Dropped events update neither the filters nor the buffers.
        if (delta >= MILLI_PERIOD)
        {
            prevTime = time;
            
            boolean doRecord = false;
            // Checked only for accepted events, e.g. with prevRecTime 100 and accepted events at
            // 120, 140, ..., 200, only the one at 200 is recorded, in the units of
            // event.timestamp.
            if(recDelta >= REC_MILLI_PERIOD)
            {
            	prevRecTime = time;
            	doRecord = true;
            }

            float[] lpFiltered = lpFilter.addSamples(event.values);
            
            float x = lpFiltered[0];
            float y = lpFiltered[1];
            float z = lpFiltered[2];

            if(portrait)
            {
                // Surprise, values were NOT placed as we expected.
            	float tmp = x;
                x = y;
                y = tmp;
            }

            // Calibration sums are taken after filtering and the portrait swap, so they match what
            // is later subtracted.
            if(calibrating)
            {
                calibration.x += x;
                calibration.y += y;
                calibration.z += z;
                calibrationCount++;
            }
            else // Proceed to subtract calibration vector.
            {
                // A sample equal to the calibration average becomes (0, 0, 0).
                x -= calibration.x;
                y -= calibration.y;
                z -= calibration.z;
            }

            if(!calibrating)
            {
                synchronized (mutex)
                {
                    // Fields are copied rather than references swapped, so prevValue and lastValue
                    // stay separate objects for the cpy calls in the getters.
                    prevValue.time = lastValue.time;
                    prevValue.x = lastValue.x;
                    prevValue.y = lastValue.y;
                    prevValue.z = lastValue.z;

                    lastValue.time = time;
                    lastValue.x = x;
                    lastValue.y = y;
                    lastValue.z = z;

                    buffer[bufferHead].x = x;
                    buffer[bufferHead].y = y;
                    buffer[bufferHead].z = z;
                                        
                    // A fresh object, not a bufferLP slot, because it is handed to the recorder
                    // below.
                    Acceleration filteredRecord = new Acceleration();
                    
                    filteredRecord.x = (float)axFilter.getOutput(x);
                    filteredRecord.y = (float)ayFilter.getOutput(y);
                    filteredRecord.z = (float)azFilter.getOutput(z);
                    
                    bufferLP[bufferHead].x = filteredRecord.x;
                    bufferLP[bufferHead].y = filteredRecord.y;
                    bufferLP[bufferHead].z = filteredRecord.z;

                    // Wraps 249 back to 0.
                    bufferHead = (bufferHead + 1) % buffer.length;
                    
                    if(doRecord && (lastValue != null) && (Common.recorder != null) && Common.recorder.isStarted())
                    	Common.recorder.addRecord(filteredRecord, Common.track.pop());
                    
                }
            }

        }
    }

    public Acceleration getLastValue()
    {
        Acceleration copy;
        synchronized (mutex)
        {
            copy = lastValue.cpy();
        }

        return copy;
    }
    
    public Acceleration[] getFilteredBufferCopy()
    {
    	Acceleration[] cpybuf = new Acceleration[BUFFER_SIZE];
    	
    	synchronized (mutex)
    	{
    		// Walks back from the newest sample, so cpybuf[0] is newest and cpybuf[249] oldest;
    		// with bufferHead 0 it starts at slot 249. The time of each copy stays 0, since
    		// newValue writes only x, y and z into the buffers.
    		int srcIndex = bufferHead - 1;
    		for(int i = 0; i < BUFFER_SIZE; i++, srcIndex--)
    		{
    			if(srcIndex < 0)
    				srcIndex = buffer.length - 1;
    			
    			cpybuf[i] = bufferLP[srcIndex].cpy();
    		}
    	}
    	
    	return cpybuf;
    }
    
    /**
     * Same newest-first order as getFilteredBufferCopy, over the unfiltered buffer.
     */
    public Acceleration[] getBufferCopy()
    {
    	Acceleration[] cpybuf = new Acceleration[BUFFER_SIZE];
    	
    	synchronized (mutex)
    	{
    		int srcIndex = bufferHead - 1;
    		for(int i = 0; i < BUFFER_SIZE; i++, srcIndex--)
    		{
    			if(srcIndex < 0)
    				srcIndex = buffer.length - 1;
    			
    			cpybuf[i] = buffer[srcIndex].cpy();
    		}
    	}
    	
    	return cpybuf;
    }


    public void setCalibrationVector(Vector3 calib)
    {
        // Keeps the given vector itself; zeroing the buffers keeps samples made with the old
        // calibration out of later copies.
        calibration = calib;
        resetBuffer();
    }

    public Acceleration getPrevValue()
    {

        Acceleration copy;
        synchronized (mutex) 
        {
            copy = prevValue.cpy();
        }

        return copy;
    }

    public void startCalibrating() {
        calibrationCount = 0;
        calibration = new Vector3();
        calibrating = true;        
    }

    public void stopCalibrating() {
        calibrating = false;
        // With no samples collected the sums stay 0, the zero vector startCalibrating set.
        if(calibrationCount > 0)
        {
            // Turns the sums into an average, e.g. 150 samples with z summing to 1471.5 give 9.81.
            calibration.x /= calibrationCount;
            calibration.y /= calibrationCount;
            calibration.z /= calibrationCount;
        }
        calibrationCount = 0;
        resetBuffer();
    }


    public boolean isCalibrating() {
        return calibrating;
    }

}
