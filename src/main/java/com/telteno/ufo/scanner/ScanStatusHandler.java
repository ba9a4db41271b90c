package com.telteno.ufo.scanner;

import android.content.Intent;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.telteno.ufo.IScanStatusCallback;
import com.telteno.ufo.Infection;
import com.telteno.ufo.ScanManagerImpl;
import com.telteno.ufo.contentprovider.ContentProviderHelper;
import com.telteno.ufo.util.ReleaseLogger;
import com.telteno.ufo.util.ScanResultMapper;

/**
 * Dispatches scan status changes to the registered callbacks.
 */
class ScanStatusHandler
{
    private final RemoteCallbackList<IScanStatusCallback> callbacks;
    final ContentProviderHelper contentProvider;
    
    protected ScanStatusHandler(RemoteCallbackList callbacks,
                                ContentProviderHelper contentProvider)
    {
        // Every dispatch locks on callbacks, so null is rejected here. contentProvider is used
        // straight away, so it must be non-null too.
        if (callbacks == null)
            throw new IllegalArgumentException();
        this.callbacks = callbacks;
        this.contentProvider = contentProvider;
        contentProvider.open();
    }
    
    /**
     * Send status notification to all callback receivers.
     * 
     * @param status status change ID
     * @param job job data
     */
    private void notifyChange(StatusChange status, ScanJob job)
    {
        // Changes without their own value send 0.
        dispatchChange(status, job, 0);
    }

    /**
     * Send status notification to all callback receivers.
     * 
     * @param status Status change ID
     * @param job Job data
     * @param resultValue status-specific value
     */
    final void dispatchChange(StatusChange status, ScanJob job, int resultValue)
    {
        // The job row is saved before listeners are told, so a listener reading it sees current
        // counts.
        contentProvider.updateJob(job);
        
        synchronized (this.callbacks)
        {
            // Locked because a RemoteCallbackList allows only one broadcast at a time. Items may
            // be read only between begin and finish.
            final int N = this.callbacks.beginBroadcast();
            for (int i = N; i > 0; )
            {
                i--;
                IScanStatusCallback l = this.callbacks.getBroadcastItem(i);
                try
                {
                    // The callback names do not match the status names. This pairing is what
                    // listeners receive.
                    switch (status)
                    {
                        case STATUS_CHANGE_JOB_STARTED:
                            l.onProgress(job.getJobType(), job.jobId);
                            break;
                            
                        case STATUS_CHANGE_FILE_SCANNED:
                            l.onFileResult(job.filePath, resultValue, job.jobId);
                            break;
    
                        case STATUS_CHANGE_FILE_SCAN_STARTED:
                            l.onFileStarted(job.filePath, job.jobId);
                            break;
    
                        case STATUS_CHANGE_SCAN_ERROR:
                            // Sends job.resultCode, not resultValue, so callers must set the code
                            // first.
                            l.onFileScanned(job.filePath, job.resultCode, job.jobId);
                            break;
    
                        case STATUS_CHANGE_JOB_COMPLETED:
                            l.onCountUpdated(job.getJobType(), ScanResultMapper.toJobCode(job), job.jobId);
                            break;

                        case STATUS_CHANGE_FILES_ENUMERATED:
                            // totalFiles is a long and is narrowed to int for the callback.
                            l.onStateChanged((int)job.totalFiles, job.jobId);
                            break;   
                        
                        default:
                           break;
                    }
                }
                catch (RemoteException e)
                {
                    // The RemoteCallbackList will take care of removing
                    // the dead listeners
                }
            }
            this.callbacks.finishBroadcast();
        }
    }
    
    /**
     * Send result notification to the receivers that a file has been scanned.
     * 
     * @param job Job object
     * @param resultValue Scan result value
     */
    protected final void onFileScanned(ScanManagerImpl.ScanResultInternal resultValue, ScanJob job)
    {
        if (job == null)
            return;
        
        // Counted before dispatch so the saved job already includes this file.
        job.filesScanned++;
        int simplifiedResult = ScanResultMapper.toResultCode(resultValue);
        dispatchChange(StatusChange.STATUS_CHANGE_FILE_SCANNED, job, simplifiedResult);
        ReleaseLogger.info("File scan done: " + ScanResultMapper.toResultName(simplifiedResult));
    }
    
    /**
     * Send infection notification as well as save it in the database.
     * 
     * @param item Infection details
     * @param job Job object
     */
    final void onInfection(Infection item, ScanJob job)
    {
        if (job == null)
            return;
        
        // The count is saved before the infection itself is stored.
        job.infectionsFound++;
        contentProvider.updateJob(job);
        
        boolean handled = false;
        // The value returned by saveInfection is kept as the timestamp. It is also the key for the
        // filter check below.
        item.timestamp = contentProvider.saveInfection(item, job.jobId);
        
        long jobId = job.jobId;
            
        // Filtered infections are still saved, but no listener is told.
        if (!contentProvider.isInfectionFiltered(item.timestamp))
        {
        
            synchronized (callbacks)
            {
                final int N = this.callbacks.beginBroadcast();
                for (int i = N; i > 0; )
                {
                    i--;
                    IScanStatusCallback l = this.callbacks.getBroadcastItem(i);
                    try
                    {
                        l.onInfectionFound(item, jobId);
                        // Any one listener receiving the call without a RemoteException counts as
                        // handled.
                        handled = true;
                    }
                    catch (RemoteException e)
                    {
                        // The RemoteCallbackList will take care of
                        // removing the dead listeners.
                    }
                }
                this.callbacks.finishBroadcast();
                
                // The broadcast fallback is used only when no listener took the call. Receivers
                // must hold the named permission.
                if (handled == false)
                {
                    /*
                     * Fall back to intent if we don't have an UI component registered
                     */
                    Intent i = new Intent("com.telteno.action.infection");
                    i.putExtra("com.telteno.extra_infection", item);
                    ScanManagerImpl.getAppContext().
                        sendBroadcast(i, "com.telteno.permission.infectionbroadcast");
                }
            }
        }
        // The hash field is logged as the name. Status 1 is logged as malware and 2 as potentially
        // unwanted.
        String name = item.hash;
        if (name == null)
            name = "(no name available)";
        if (item.status == 1)
        {
            ReleaseLogger.info("Infection found - Malware: " + name);
        }
        else if (item.status == 2)
        {
            ReleaseLogger.info("Infection found - Potentially Unwanted: " + name);
        }
        else
        {
            // Should not happen
            ReleaseLogger.info("Infection found - unknown type: " + name);
        }
    }
    
    /**
     * Send error notification to the callback receivers.
     * 
     * @param job Job object
     * @param resultValue Error condition
     */
    final void onScanError(ScanJob job, int resultValue)
    {
        if (job == null)
            return;
        
        ReleaseLogger.warning("Scan error: " + ScanResultMapper.toErrorMessage(resultValue));
        // Must precede notifyChange, because the error dispatch sends job.resultCode.
        job.resultCode = resultValue;
        notifyChange(StatusChange.STATUS_CHANGE_SCAN_ERROR, job);
    }
    
    /** Status changes that we send to our clients */
    static enum StatusChange
    {
        /** Scan job started */
        STATUS_CHANGE_JOB_STARTED,
        
        /** Scan job completed */
        STATUS_CHANGE_JOB_COMPLETED,
        
        /** Progress report on file scanned. */
        STATUS_CHANGE_FILE_SCAN_STARTED,
        
        /** Progress report file being scanned. */
        STATUS_CHANGE_FILE_SCANNED,
        
        /** Error during scanning a file. */
        STATUS_CHANGE_SCAN_ERROR,
        
        /** File enumeration completed. Number of files to scan is available. */
        STATUS_CHANGE_FILES_ENUMERATED,
    }
}
