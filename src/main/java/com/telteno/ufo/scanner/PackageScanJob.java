package com.telteno.ufo.scanner;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.telteno.ufo.ScanManagerImpl;

/**
 * Scan job for scanning an installed Android package.
 *
 */
public class PackageScanJob extends ScanJob
{
    /** Name of the package to be scanned. */
    public final String packageName;
    private String applicationPath;
    /**
     * Set once the single item has been returned. After that nextItem() always returns null.
     */
    private boolean delivered;
    
    /**
     * Constructor.
     * 
     * @param jobId Job ID
     * @param packageName Name of the package to be scanned
     * @param silent Whether scan is being performed in the background without the user's knowledge.
     */
    public PackageScanJob(long jobId,
                          String packageName,
                          boolean silent)
    {
        super(jobId ,
              null, // no path 
              false,
              silent);
        this.packageName = packageName;
        this.applicationPath = null;
        this.delivered = false;
    }

    @Override
    public final boolean prepare()
    {
        // Query for the full application manifest for this package
        PackageManager packageManager = ScanManagerImpl.getAppContext().getPackageManager();
        boolean found = false;
        
        try
        {
            PackageInfo pkg = packageManager.getPackageInfo(packageName, 0);
            // publicSourceDir may be null. prepare() then still reports success, but nextItem()
            // returns no item.
            applicationPath = pkg.applicationInfo.publicSourceDir;
            found = true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // Same result code that PathScanJob sets when its root cannot be read.
            resultCode = 101;
        }
        
        // This job scans at most one file: 1 if the package was found, else 0.
        this.totalFiles = found ? 1 : 0;
        
        return found;
    }

    @Override
    public final ScanJobItem nextItem()
    {
        if (delivered)
        {
            return null;
        }

        // Until the item is delivered, every call with no path retries the package lookup.
        if (applicationPath == null)
        {
            prepare();
        }

        if (applicationPath != null)
        {
            // filePath is what status callbacks report, so it is set to the APK path being
            // scanned.
            this.filePath = applicationPath;
            ScanJobItem item = new ScanJobItem();
            
            /* File found, prepare response. */
            item.path = applicationPath;
            item.packageName = packageName;
            item.isPackage = true;
            
            delivered = true;
            
            return item;
        }
        else
        {
            return null;
        }
    }

    @Override
    public final int getJobType()
    {
        return 1;
    }
    
    @Override
    public final void cancel()
    {
        this.status = Status.CANCELLED;
    }
    
    /**
     * Returns the package path to which filePath was mapped to
     */
    @Override
    public final String getPath()
    {
        // The constructor path is always null for this job. This returns the resolved APK path
        // instead, which is null until prepare() finds the package.
        return applicationPath;
    }
}
