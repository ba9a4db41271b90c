/*
 * Blocks the calling thread through a fixed series of retry delays, one per waitForRetry() call,
 * and exposes the sleeping thread in sleepingThread while it waits.
 */
package com.telteno.ufo.scanner;

public class RetryHelper
{
    /** Retry delays in milliseconds. */
    private static final int[] retryDelays = {5000, 10000};
    
    public final int[] delays = retryDelays;
    public int retriesLeft;
    public Thread sleepingThread;
    
    public RetryHelper()
    {
        if (sleepingThread != null)
        {
            sleepingThread.interrupt();        
        }
        retriesLeft = delays.length;
        sleepingThread = null;
    }
    
    public final boolean waitForRetry()
    {
        boolean aborted;
        
        if (!(retriesLeft > 0))
            return false;

        int myDelays[] = this.delays;
        // Delays are used in order: retriesLeft 2 picks index 0 (5000 ms), then retriesLeft 1
        // picks index 1 (10000 ms); at 0 the call returns false at once.
        int delay = myDelays[myDelays.length - retriesLeft];
        --retriesLeft;
        
        aborted = false;
        try
        {
            sleepingThread = Thread.currentThread();
            
            Thread.sleep(delay);
        }
        catch (InterruptedException e)
        {
            // An interrupt ends the wait early and makes the call return false, but that retry is
            // still used up.
            aborted = true;
        }
        sleepingThread = null;
        
        
        return !aborted;
    }
}
