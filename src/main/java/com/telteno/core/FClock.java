package com.telteno.core;

import android.content.Context;

public class FClock  {
    /** Synced time in milliseconds, -1000 when not synced */
    public volatile long fixedTime = -1000L;
    
    private FClock() {};
    
    private final static FClock INSTANCE = new FClock();
    
    /**
     * Single shared instance. fixedTime is volatile, so a value written on one thread is seen by
     * readers on others.
     */
    public static FClock getInstance() {
        return INSTANCE;
    }
    
    public static boolean isTimeSynced(Context context) {
    	return Ntp.getInstance(context).isSynced();
    }
}
