/*
 * Holds shared background threads that start when the class loads. One is a HandlerThread whose
 * Looper callers can build Handlers on, and the other is a cached thread pool for one-off tasks.
 */
package com.telteno.browser;

import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackgroundHandler {

	private static HandlerThread thread;
	private static ExecutorService executor;

    static {
        thread = new HandlerThread("BackgroundHandler", 1);
        thread.start(); 
        executor = Executors.newCachedThreadPool();
    }
    
    public static void execute(Runnable runnable) {
    	executor.execute(runnable);
    }


    public static Looper getLooper() {
        return thread.getLooper();
    }
}
