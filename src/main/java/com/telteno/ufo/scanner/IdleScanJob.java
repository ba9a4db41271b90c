/*
 * Installed-package scan job that always runs silent, reports job type 6, and shuffles the
 * parent's prepared package list so nextItem() visits packages in random order.
 */
package com.telteno.ufo.scanner;

import android.content.pm.PackageInfo;

import java.util.Collections;
import java.util.Random;

public class IdleScanJob extends InstalledPackagesScanJob
{
    protected IdleScanJob(long jobId)
    {
        super(jobId, true);
    }
    
    @Override
    public final int getJobType()
    {
        return 6;
    }       
    
    @Override
    public final boolean prepare()
    {
        boolean retVal = super.prepare();
        
        Collections.shuffle(this.packages, new Random());
        for (@SuppressWarnings("unused") PackageInfo pkg : this.packages)
        {
            //do nothing
        }
        
        return retVal;
    }
}
