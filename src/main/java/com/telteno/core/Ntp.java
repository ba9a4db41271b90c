package com.telteno.core;

import android.content.Context;
import android.os.SystemClock;

import java.util.Date;

/**
 * This class represents a synchronized time stamp.
 * 
 */
public class Ntp {
    //****************************************************** 
    // DATA MEMBERS
    //****************************************************** 
	private static Ntp instance = null;
	
    private long syncElapsedMs = 0;
    private Date syncedTime    = null;
    static Context context        = null;
    
    private final boolean useSyncedTime;

    //****************************************************** 
    // METHODS
    //******************************************************  
    /**
     * This will return an object instance of this class.
     */
	public static synchronized Ntp getInstance(Context context) {
		if (null != instance) {
			return instance;
		}
		// Only the first caller's context is kept; later contexts are ignored.
		instance = new Ntp(context);
		return instance;
	}

	private Ntp(Context context) {
		Ntp.context = context;
		// When this resource flag is false the synced time is never used and the system clock is
		// always returned.
		useSyncedTime = context.getResources().getBoolean(R.bool.system_clock_check);
	}
	
    /**
     * Update the time stamp
     * 
     * @param lastElapsedRealtime
     *            The last elapsed real time.
     * @param onlineUTC
     *            The online UTC time.
     */
    final synchronized void setSyncTime(long lastElapsedRealtime, long onlineUTC) {
        syncElapsedMs = lastElapsedRealtime;
        // Time elapsed since the request was sent, measured on the same monotonic clock.
        long currentElapsedMs = SystemClock.elapsedRealtime() - syncElapsedMs;
        syncedTime = new Date(onlineUTC + currentElapsedMs);
    }

    /**
     * Get the current time stamp
     * 
     * @return current time.
     */
    public final synchronized Date getCurrentDate() {
    	Date date;
    	// Falls back to the device clock until a sync has happened, and always when the synced
    	// time is disabled.
    	if (syncedTime != null && useSyncedTime) {
	        long elipsedSinceLastSync = SystemClock.elapsedRealtime() - syncElapsedMs;
	        date = new Date(syncedTime.getTime() + elipsedSinceLastSync);
    	} else {
    		date = new Date();
    	}
        
        return date;
    }
    
    /**
     * Returns whether the time has been synced from server (true) or not.
     * Always true when the synced time is not used.
     */
    final synchronized boolean isSynced() {
    	// Reports synced when the synced time is disabled, so callers do not request a sync that
    	// would not be used.
    	if (!useSyncedTime) {
    		return true;
    	}
    	return syncedTime != null;
    }
}
