/*
 * A one-slot boolean handoff guarded by one lock with two conditions: set() stores a value, marks
 * the slot occupied and wakes readers, while get() waits in 50 ms steps until the slot is filled
 * or its wait budget runs out, then empties it and wakes writers. adjustTimeoutForSynResponse()
 * widens the budget for the next get() only, since get() restores it in its finally block.
 * getLastRead() reports the value of the last get() that did not time out.
 */
package com.galnera.print;

import android.util.Log;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BlockingBuffer implements Buffer {
    /**
     * Length in milliseconds of each timed wait in set() and get(), and the step added to get()'s
     * timer.
     */
    private final int awaitTime = 50;
    private final int synTimeout = 60;
    private final int regularTimeout = 300;
    private final Lock accessLock = new ReentrantLock();
    private final Condition canSet = accessLock.newCondition();
    private final Condition canRead = accessLock.newCondition();
    private Boolean occupied = false;
    /**
     * Budget compared against get()'s accumulated wait; raised by adjustTimeoutForSynResponse()
     * and reset to 300 when any get() finishes.
     */
    private int timeoutPeriod = regularTimeout;
    /**
     * lastRead changes only on a successful get(), so after a timeout it still holds the earlier
     * value.
     */
    private boolean fatalError, readStr, lastRead;
    

	@Override
    public synchronized void set(boolean value) throws InterruptedException {
		
		accessLock.lock();
		
		try {
			
	        if(occupied) {
	            Log.i("PFL", "set() - waiting: " + awaitTime);
	            // One timed wait of 50 ms for get() to drain the slot; then the value is replaced, so
	            // a listener with no reader keeps reading.
	            canSet.await(awaitTime, TimeUnit.MILLISECONDS);
	        }
	
	        readStr = value;
	        Log.i("PFL", "Printer errorResponse: " + readStr);
	        occupied = true;
	        canRead.signalAll();
		
		} finally {
			accessLock.unlock();
		}
    }

    @Override
    public boolean get() throws InterruptedException {
    	
    	accessLock.lock();
    	
    	int timer = 0;
    	
    	try {
	        fatalError = false;
	        
	    	// With the budget at 300 the timer is checked at 0, 50, … 350, so a get() with no
	    	// set() gives up after eight waits, roughly 400 ms; at 360 it takes nine.
	    	while(!occupied) {
	    		canRead.await(awaitTime, TimeUnit.MILLISECONDS);
	    		if (timer > timeoutPeriod) {
	    			fatalError = true;
	    			break;
	    		}
	            timer += awaitTime;
	    	}
    	
	        Log.i("PFL", "get() - waited: " + timer + " milliseconds");
	        
	        if (!fatalError) {
	            lastRead = readStr;
	            occupied = false;
	            canSet.signalAll();
	        } else {
	        	// On timeout the slot stays empty and false is returned.
	        	readStr = false;
	        }
        
    	} finally {
    		
    		// an extended SYN timeout only applies to a single read
    		if (timeoutPeriod > regularTimeout) {
            	Log.i("PFL", "revert changes to timeout for SYN");
            	timeoutPeriod = regularTimeout;
            }
    		
        	accessLock.unlock();
    	}
    	
        return readStr;
    }
    
    public void adjustTimeoutForSynResponse() {
    	Log.i("PFL", "adjusting timeout for SYN");
    	// Additive, so two calls before one get() raise the budget from 300 to 420.
    	timeoutPeriod += synTimeout;
    }
    
    public boolean getLastRead() {
    	return lastRead;
    }
}
