package com.telteno.ufo.scanner;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.telteno.ufo.ScanManagerImpl;

import java.util.Iterator;
import java.util.List;

public class InstalledPackagesScanJob extends ScanJob
{
    /**
     * Null until prepare() runs. nextItem() calls prepare() itself while this is still null.
     */
    protected List<PackageInfo> packages = null;
    private int nextIndex = 0;
    /**
     * Package-private so FullSystemScanJob can cancel this job directly. While true, filtering and
     * nextItem() stop early.
     */
    boolean cancelled = false;
    private final PackageManager packageManager;
    
    public InstalledPackagesScanJob(long jobId, boolean silent)
    {
        super(jobId ,
              null, // no path 
              false,
              silent);
        this.packageManager = ScanManagerImpl.getAppContext().getPackageManager();
    }
    
    @Override
    public boolean prepare()
    {
        /* Query for scannable packages. We count the applications and put
         * them in a list. */
        packages = packageManager.getInstalledPackages(0);
        
        // Note: total file count will be reduced by the number of packages
        // that lack a public source directory
        int actualFileCount = packages.size();
        
        Iterator<PackageInfo> iter = packages.iterator();
        // A cancel stops filtering part way. Later entries stay unchecked, and the count still
        // includes them.
        while (iter.hasNext() && !cancelled)
        {
            PackageInfo pkg = iter.next();
            boolean remove = (pkg == null) || (pkg.applicationInfo == null)
                          || (pkg.applicationInfo.publicSourceDir == null);
            if (remove)
            {
                /* We should never find nulls in the app enumeration results,
                 * but in case we do, we're better off removing them so we don't
                 * run into trouble later on. */
                actualFileCount--;
                // Removal goes through the iterator because removing from the list directly during
                // iteration would throw ConcurrentModificationException.
                iter.remove();
            }
        }
        // Update total file count to match actual
        this.totalFiles = actualFileCount;
        // Resetting the index means a repeated prepare() starts delivery again from the first
        // package.
        nextIndex = 0;
        return true;
    }

    @Override
    public final ScanJobItem nextItem()
    {
        if (cancelled)
            return null;
        
        if (packages == null)
        {
            prepare();
        }
        // An empty list, or one emptied by filtering, yields no items.
        if (packages.size() == 0)
        {
            return null;
        }

        ScanJobItem item = null;
        // Loops past entries without a source directory until one item is built, the list ends or
        // the job is cancelled.
        while (item == null && nextIndex < packages.size() && !cancelled)
        {
            PackageInfo pkg = packages.get(nextIndex);
            // Entries lacking application info were removed in prepare()
            String sourceDir = pkg.applicationInfo.publicSourceDir;
            if (sourceDir != null)
            {                        
                /* File found, prepare response. */
                item = new ScanJobItem();
                // Note: Here we've conveyed the package path
                item.path = sourceDir;
                // Original package name
                item.packageName = pkg.packageName;
                item.isPackage = true;
            }
            // Advances even after building an item, so the next call resumes after this package.
            nextIndex++;
        }
        return item;
    }

    @Override
    public int getJobType()
    {
        return 3;
    }
    
    @Override
    public final void cancel()
    {
        this.status = Status.CANCELLED;
        cancelled = true;
    }
}
