/*
 * Handles the scheduled_scan alarm broadcast by starting a tracked scan step when the AV feature
 * exists and has no pending jobs, then arms the next alarm.
 */
package com.telteno.antivirus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telteno.core.RuntimeEngine;
import com.telteno.ms.tracking.TrackingHelper;

public class ScanSchedulerReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(final Context context, Intent intent)
    {
        if (intent != null && "scheduled_scan".equals(intent.getAction()))
        {
        	AvFeature feature = RuntimeEngine.getInstance().avFeature;
        	if (feature != null)
        	{
        		if (!AvFeature.hasPendingJobs())
        		{
        		    TrackingHelper.getInstance().trackEvent(8, "scheduled");
        		    
        		    feature.isScanIdle();
        		}
        	}
            // Runs even when the scan was skipped, because the alarm is one-shot and would not
            // fire again otherwise.
            ScanScheduler.scheduleNextScan();
        }
    }
}
