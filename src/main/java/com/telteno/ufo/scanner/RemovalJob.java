/*
 * Describes one removal check: a path (a package name when isPackage is set) and flags
 * RemovalHandler uses to choose what to unfilter.
 */
package com.telteno.ufo.scanner;

public class RemovalJob extends AJob
{
    final String path;
    final boolean uninstall;
    final boolean isPackage;
    
    @Override
    public final int getJobType()
    {
        return 443311;
    }    
    
    @Override
    public final void cancel()
    {
    }
    
    public RemovalJob(long jobId, String path, boolean isPackage, boolean uninstall)
    {
        super(jobId);
        this.path = path;
        this.uninstall = uninstall;
        this.isPackage = isPackage;
    }
}
