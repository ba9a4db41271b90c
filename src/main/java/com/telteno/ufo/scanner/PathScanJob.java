package com.telteno.ufo.scanner;

import java.io.File;

/**
 * Scan job for scanning one path (file or directory).
 *
 */
public class PathScanJob extends ScanJob
{
    private final String rootPath;
    private final PrecognitionScanner scanner;

    /**
     * Constructor.
     * 
     * @param jobId Job ID
     * @param path Pathname of the file or directory to be scanned
     * @param silent Whether scan is being performed in the background without the user's knowledge.
     * @param background Whether scan is being performed in the background
     */
    public PathScanJob(long jobId,
                           String path,
                           boolean silent,
                           boolean background)
    {
        super(jobId, path, silent, background);
        this.rootPath = path;
        this.scanner = new PrecognitionScanner();
    }

    @Override
    public final boolean prepare()
    {
        // start() fails when the root does not exist or cannot be read.
        boolean success = scanner.start(rootPath);
        if (!success)
        {
            this.resultCode = 101;
        }
        else
        {
            // Do file counting (enumeration) now in order to
            // have exact file count.
            scanner.enumerateAll();
            // The count comes from a full walk done up front, so the total is exact before the
            // first item.
            this.totalFiles = (int)scanner.fileCount;
        }
        return success;
    }

    @Override
    public final ScanJobItem nextItem()
    {
       // Uses the scanner's own pending stack. enumerateAll() counts with a separate stack, so
       // counting does not consume items.
       File file = scanner.nextFile(scanner.pending);
       
       // Skips unreadable files using the same test countFile applies, so delivered items match
       // totalFiles.
       while(file != null &&
             !PrecognitionScanner.isReadableFile(file) &&
             !scanner.cancelled)
       {
           file = scanner.nextFile(scanner.pending);
       }

       if (file != null)
       {
           ScanJobItem item = new ScanJobItem();
           item.path = file.getAbsolutePath();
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
        return 2;
    }
    
    @Override
    public final void cancel()
    {
        // Once the scanner is cancelled, nextFile() returns null, which ends both counting and
        // iteration.
        scanner.cancelled = true;
        this.status = Status.CANCELLED;
    }
}
