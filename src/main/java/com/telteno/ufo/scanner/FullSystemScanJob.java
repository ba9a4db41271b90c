package com.telteno.ufo.scanner;

/**
 * Scan job for a full system scan.
 *
 */
public class FullSystemScanJob extends ScanJob
{
    /** Subordinate scan jobs that perform the actual work. */
    private final InstalledPackagesScanJob installedPackagesJob;
    private final AllFilesScanJob allFilesJob;

    /**
     * Constructor.
     * 
     * @param jobId Job ID
     * @param silent Whether scan is being performed in background or not.
     */
    public FullSystemScanJob(long jobId, boolean silent)
    {
        // Note: Negative ID's used for sub-jobs
        this(jobId, silent, new InstalledPackagesScanJob(-1*jobId, false),
             new AllFilesScanJob(-1*jobId, silent));
    }
    
    /** Used only internally. */
    private FullSystemScanJob(long jobId,
                              boolean silent,
                              InstalledPackagesScanJob installedPackagesJob,
                              AllFilesScanJob allFilesJob)
    {
        // The plain constructors pass background as false. Sub-jobs get the negated job ID, so
        // both share one negative ID.
        super(jobId, null, silent, false);
        this.installedPackagesJob = installedPackagesJob;
        this.allFilesJob = allFilesJob;
    }
    
    /**
     * Constructor for background scans.
     * 
     * @param jobId Job ID
     * @param silent Whether scan is being performed in background or not.
     */
    public FullSystemScanJob(long jobId, boolean silent, byte internal)
    {
        // Note: Negative ID's used for sub-jobs
        this(jobId, silent, new InstalledPackagesScanJob(-1*jobId, true),
             new AllFilesScanJob(-1*jobId, silent), (byte)0x00);
    }
    
    /** Used only internally. */
    private FullSystemScanJob(long jobId,
                              boolean silent,
                              InstalledPackagesScanJob installedPackagesJob,
                              AllFilesScanJob allFilesJob, 
                              byte internal)
    {
        // The byte argument only selects this overload and its value is never read. This variant
        // runs as a background job.
        super(jobId, null, silent, true);
        this.installedPackagesJob = installedPackagesJob;
        this.allFilesJob = allFilesJob;
    }
    
    @Override
    public final boolean prepare()
    {
        // The && short-circuits: if the package job fails to prepare, the file job is never
        // prepared. Its totalFiles is still added to the sum.
        boolean success = installedPackagesJob.prepare() && allFilesJob.prepare();
        this.totalFiles = installedPackagesJob.totalFiles + allFilesJob.totalFiles;
        return success;
    }

    @Override
    public final ScanJob.ScanJobItem nextItem()
    {
        ScanJobItem item;
        // Installed packages are fully drained first. Files are taken only once the package job
        // returns null.
        item = installedPackagesJob.nextItem();
        
        if (item == null)
        {
            item = allFilesJob.nextItem();
        }
        return item;
    }

    @Override
    public int getJobType()
    {
        return 5;
    }
    
    @Override
    public final void cancel()
    {
        // Sets the same two fields that InstalledPackagesScanJob.cancel() sets, so the package job
        // stops handing out items.
        installedPackagesJob.status = Status.CANCELLED;
        installedPackagesJob.cancelled = true;
        allFilesJob.cancel();
        this.status = Status.CANCELLED;
    }
}
