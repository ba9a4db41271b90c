/*
 * Runs queued jobs that delete infected files or packages, unfilter records whose target has
 * vanished, and change an infection's filtered state. Deletion progress goes to remote
 * IDeleteStatusCallback listeners. Each schedule method takes an id from one shared counter and
 * adds its job to jobQueue, and executeJob then dispatches on the job type. During a deletion job
 * the total is broadcast first, then one status per processed item, then onDeleteFinished. The
 * deleting flag and totalCount let sendTotal answer a listener that asks in the middle of a run.
 */
package com.telteno.ufo.scanner;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.telteno.ufo.IDeleteStatusCallback;
import com.telteno.ufo.ScanManagerImpl;
import com.telteno.ufo.contentprovider.ContentProviderHelper;
import com.telteno.ufo.notifications.NotificationHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;

public class RemovalHandler extends AJobRunner
{
    /**
     * Listeners for deletion events; when this is null, every broadcast helper returns without
     * doing anything.
     */
    private final RemoteCallbackList<IDeleteStatusCallback> callbacks;
    /**
     * Size of the current deletion run; it is broadcast before any item is processed and replayed
     * by sendTotal.
     */
    private volatile int totalCount;
    /**
     * Set just before the count broadcast and cleared after onDeleteFinished has gone out;
     * sendTotal replies only while it is true.
     */
    private volatile boolean deleting = false;
    /**
     * Shared by all three schedule methods and starting at 1, so ids come from one sequence across
     * job kinds and 0 is left for scheduleRemoval's null-path result.
     */
    private AtomicLong jobIdGenerator = new AtomicLong(1);
    
    public RemovalHandler(NotificationHelper notifier,
                          ContentProviderHelper contentHelper,
                          RemoteCallbackList callbackArray)
    {
        super(notifier, "RemovalHandler", contentHelper);
        this.callbacks = callbackArray;
    }
    
    /**
     * Queues a check that, when run, unfilters path only if the file or package no longer exists;
     * returns the new job id.
     */
    public final long scheduleRemoval(String path, boolean isPackage, boolean uninstall)
    {
        // A null path queues nothing and returns 0, a value the id counter does not start from.
        if (path == null)
        {
            return 0;
        }
        
        RemovalJob job = new RemovalJob(jobIdGenerator.getAndIncrement(), path, isPackage, uninstall);
        jobQueue.add(job);
        synchronized(this)
        {
            stopRequested = false;
        }       
        
        return job.jobId;
    }
    
    /**
     * Queues a FilteringJob built from id and filtered, which executeJob later hands to
     * contentHelper.setInfectionFiltered; returns the new job id.
     */
    public final long scheduleFiltering(long id, boolean filtered)
    {
        FilteringJob job = new FilteringJob(jobIdGenerator.getAndIncrement(), id, filtered);
        jobQueue.add(job);
        synchronized(this)
        {
            stopRequested = false;
        }         
        
        return job.jobId;
    }
    
    /**
     * Queues a DeletionJob built from excluding and currentPackages and returns its id; executeJob
     * reads the job's recursive flag and targets list.
     */
    public final long scheduleDeletion(boolean excluding, ArrayList currentPackages)
    {
        DeletionJob job = new DeletionJob(jobIdGenerator.getAndIncrement(), excluding, currentPackages);
        jobQueue.add(job);
        synchronized(this)
        {
            stopRequested = false;
        }         
        
        return job.jobId;
    }
    
    /**
     * Reports whether a removal target is gone: for packages, path holds a package name looked up
     * through PackageManager; for files, the filesystem is checked.
     */
    private static boolean isMissing(String path, boolean isPackage)
    {
        if (isPackage)
        {
            PackageManager packageManager = ScanManagerImpl.getAppContext().getPackageManager();
            try
            {                
                // Only the exception matters here; a returned ApplicationInfo means the package is
                // still installed.
                packageManager.getApplicationInfo(path, 0);
                return false;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                return true;
            }
        }
        else
        {
            File file = new File(path);
            boolean exists = file.exists();
            return !exists;
        }
    }

    @Override
    protected final void executeJob(AJob job)
    {
        // The three type checks are independent ifs, so a job whose type is not 443312, 443311 or
        // 553311 is ignored.
        if (job.getJobType() == 443312)
        {
            DeletionJob deletion = (DeletionJob)job;
            Cursor cursor = null;
            
            // Recursive mode deletes every infection the content helper returns outside
            // deletion.targets, one cursor row at a time.
            if (deletion.recursive)
            {
                cursor = contentHelper.getInfectionsExcluding(deletion.targets);
                
                // The row count becomes the total, so listeners learn it before any per-item
                // status arrives.
                totalCount = cursor.getCount();
                this.deleting = true;
                broadcastCount(totalCount);
                if (cursor.moveToFirst())
                {
                    do
                    {
                        deleteFromCursor(cursor);
                    }
                    while (cursor.moveToNext());
                }
                cursor.close();
            }
            else
            {
                // Non-recursive mode counts one per listed package; for example, targets [a, b]
                // gives a total of 2 even if a package has no active infection.
                totalCount = deletion.targets.size();
                this.deleting = true;
                broadcastCount(totalCount);
                Iterator iter = (deletion.targets == null) ? null
                                                        : deletion.targets.iterator();
                while (iter.hasNext())
                {
                    String pkgName = (String)iter.next();
                    cursor = contentHelper.getActiveInfectionsForPackage(pkgName);
                    // Only the first active infection row of each package is deleted, and the
                    // cursor is closed right after.
                    if (cursor.moveToFirst())
                    {
                        deleteFromCursor(cursor);
                    }
                    cursor.close();
                }
            }            
            // Listeners get onDeleteFinished before deleting is cleared, so sendTotal() still answers
            // up to that point.
            abortCurrent();
            this.deleting = false;
        }
        
        // Removal jobs act only when the target has disappeared; if it still exists, nothing
        // changes.
        if (job.getJobType() == 443311)
        {
            RemovalJob removalJob = (RemovalJob)job;
            String path = removalJob.path;
            boolean missing = isMissing(path, removalJob.isPackage);
            if (missing)
            {
                if (removalJob.isPackage)
                {
                    contentHelper.unfilterPackage(path);
                }
                else
                {                    
                    // For non-package paths, the uninstall flag selects unfilterPath instead of
                    // unfilterFile.
                    if (removalJob.uninstall)
                    {
                        contentHelper.unfilterPath(path);
                    }
                    else
                    {
                        contentHelper.unfilterFile(path);
                    }
                }
            }
        }
        // Filtering jobs pass the job's timestamp and invert values straight to the content
        // helper.
        if (job.getJobType() == 553311)
        {
            FilteringJob filterJob = (FilteringJob)job;
            contentHelper.setInfectionFiltered(filterJob.timestamp, filterJob.invert);
        }
    }

    @Override
    protected final void onJobStart(AJob job)
    {
    }
    
    @Override
    protected final void onJobDone(AJob job)
    {
    }
    
    @Override
    protected final void onAbort()
    {
    }

    /**
     * Processes the cursor's current row and reports status 1 for a file deleted or already
     * absent, 2 for a package uninstall started, or 3 for a failed file deletion.
     */
    private void deleteFromCursor(Cursor cursor)
    {
        // Column c2 supplies the path, c3 the package name, and c8 equal to 1 marks the row as an
        // APK.
        String path =  cursor.getString(cursor.getColumnIndex("c2"));
        boolean isapk = 1 == cursor.getInt(cursor.getColumnIndex("c8"));
        String packageName = cursor.getString(cursor.getColumnIndex("c3"));
        boolean succeeded = false;
        if (isapk)
        {
            // This only starts the uninstall activity, so status 2 is sent at once without knowing
            // the outcome, and no record is unfiltered on this path.
            uninstallPackage(packageName);
            
            broadcastStatus(path, 2);
        }
        else
        {
            File file = new File(path);
            if (file.exists())
            {
                try
                {
                    succeeded = file.delete();
                }
                catch (SecurityException e)
                {
                    succeeded = false;
                }
            }
            else
            {
                // A file that is already gone counts as deleted, so its record is still unfiltered
                // and status 1 is sent.
                succeeded = true;
            }
            if (succeeded)
            {
                contentHelper.unfilterFile(path);
                broadcastStatus(path, 1);
            }
            else
            {
                broadcastStatus(path, 3);
            }
        }
    }
    
    /**
     * Starts the platform uninstall flow for packageName through an ACTION_DELETE intent on a
     * package: URI.
     */
    private static void uninstallPackage(String packageName)
    {
        Uri packageUri = Uri.fromParts("package", packageName, null);
        Intent deletePackage = new Intent(Intent.ACTION_DELETE, packageUri);
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
        // context rather than from an Activity; the other flags keep the screen out of history and
        // recents.
        deletePackage.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        Context context = ScanManagerImpl.getAppContext();
        context.startActivity(deletePackage);
    }

    /**
     * Tells every listener the deletion run is over; it locks this object like sendTotal, so a
     * sendTotal call cannot interleave with it.
     */
    private synchronized void abortCurrent()
    {
        if (this.callbacks == null)
            return;

        // RemoteCallbackList allows only one broadcast at a time, so each broadcast helper locks
        // the list and pairs beginBroadcast with finishBroadcast.
        synchronized (this.callbacks)
        {
            final int N = this.callbacks.beginBroadcast();
            // Walks the broadcast snapshot from index N-1 down to 0, calling each listener once.
            for (int i = N; i > 0; )
            {
                i--;
                IDeleteStatusCallback l = this.callbacks.getBroadcastItem(i);
                try
                {
                    l.onDeleteFinished();
                }
                catch (RemoteException e)
                {
                    // The RemoteCallbackList will take care of
                    // removing the dead listeners.
                }
            }
            this.callbacks.finishBroadcast();
        }
    }
    
    /**
     * Sends one item's path and deletion status code to every listener.
     */
    private void broadcastStatus(String path, int deleteStatus)
    {
        if (this.callbacks == null)
            return;
        
        synchronized (this.callbacks)
        {
            final int N = this.callbacks.beginBroadcast();
            for (int i = N; i > 0; )
            {
                i--;
                IDeleteStatusCallback l = this.callbacks.getBroadcastItem(i);
                try
                {
                    l.onFileDeleted(path, deleteStatus);
                }
                catch (RemoteException e)
                {
                    // The RemoteCallbackList will take care of
                    // removing the dead listeners.
                }
            }
            this.callbacks.finishBroadcast();
        }        
    }
    
    /**
     * Sends the item total of the starting deletion to every listener.
     */
    private void broadcastCount(int total)
    {
        if (this.callbacks == null)
            return;
        
        synchronized (this.callbacks)
        {
            final int N = this.callbacks.beginBroadcast();
            for (int i = N; i > 0; )
            {
                i--;
                IDeleteStatusCallback l = this.callbacks.getBroadcastItem(i);
                try
                {
                    l.onDeleteResult(total);
                }
                catch (RemoteException e)
                {
                    // The RemoteCallbackList will take care of
                    // removing the dead listeners.
                }
            }
            this.callbacks.finishBroadcast();
        }        
    }

    /**
     * Replays the current total to a single listener, but only while a deletion is running;
     * otherwise it does nothing.
     */
    public final synchronized void sendTotal(IDeleteStatusCallback l)
    {
        if (this.deleting)
        {
            try
            {
                l.onDeleteResult(totalCount);
            }
            catch (RemoteException e)
            {
                // The RemoteCallbackList will take care of
                // removing the dead listeners.
            }
        }
    }
}
