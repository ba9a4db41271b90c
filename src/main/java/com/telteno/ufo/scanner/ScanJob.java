package com.telteno.ufo.scanner;

import java.util.ArrayList;

/**
 * Abstract scan job class with scan-specific functionality.
 *
 */
public abstract class ScanJob extends AJob
{
    /** Job path name, if available. Otherwise null */
    private final String path;
    
    /** Whether scan is being performed in background or not */
    final boolean background;

    /** File path name. */
    String filePath;
    
    /** Items scanned. */
    public ArrayList items;
    
    /** Total number of files going to be scanned. */
    public long totalFiles;
    
    /** Number of files scanned so far. */
    public int filesScanned = 0;
    
    /** Number of infected files found so far. */
    public int infectionsFound = 0;
    
    /**
     * Constructor.
     * 
     * @param jobId Job ID
     * @param path Pathname of the file or directory to be scanned
     * @param silent Whether scan is being performed in the background without the user's knowledge.
     * @param background Whether scan is being performed in the background
     */
    public ScanJob(long jobId, String path, boolean silent, boolean background)
    {
        // silent is kept by AJob, while background is kept here.
        super(jobId, silent);
        this.path = path;
        // Stays null until a job sets the file being scanned. Status callbacks report this value.
        this.filePath = null;
        this.background = background;
    }
    
    /**
     * Get job path, if available.
     */
    public String getPath()
    {
        // Null for package jobs, which may override this to return the resolved APK path.
        return path;
    }
    
    /** Prepare scan. */
    public abstract boolean prepare();

    /** Get next file to scan or null if there are no files left. */
    public abstract ScanJobItem nextItem();
    
    /** 
     * Represents a file path and packaging info that is to be scanned.
     */
    public static class ScanJobItem
    {
        /** This file's path */
        String path;
        
        /** Package this file is part of (if any) */
        String packageName;
        
        /** File isn't actually a file but an APK */
        boolean isPackage;
        
        /** Create empty scan job item */
        public ScanJobItem()
        {
            // The defaults describe a plain file outside any package. Package jobs set isPackage
            // and packageName.
            this.path = null;
            this.packageName = null;
            this.isPackage = false;
        }
    }
}
