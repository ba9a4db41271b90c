package com.telteno.ufo.scanner;

import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.util.Stack;

/**
 * Recursive file system scanner.
 *  - Skips files that cannot be read
 */
class PrecognitionScanner
{
    /** Number of files visited. */
    long visitedCount;
    
    /** Number of items found that can be scanned (i.e. we're guaranteed read permission) */
    long fileCount;
    
    /** Root directory the scanner has been run for */
    private File root;
    
    /** Stack of files and directories pending processing */
    final Stack<File> pending;
    
    /** Whether enumeration has finished */
    private boolean enumerated;
    
    /** Has scan been cancelled */
    volatile boolean cancelled = false;
    
    /** Has iteration begun ? */
    private boolean started = false;
    
    /** Whether the root itself matches the exclusion rules */
    private boolean rootIsEmulated = false;

    /**
     * Constructor.
     */
    protected PrecognitionScanner()
    {
        // Created once and reused: startAt() clears it for every new root.
        pending = new Stack<File>();
    }
    
    /**
     * Check if a file is readable (by our UID) and increase fileCount if it is 
     * 
     * @param file The file to get info about
     */
    private void countFile(File file)
    {
        // Same test as isReadableFile(). Directories and unreadable entries are walked but not
        // counted.
        boolean isValid = (file.exists() && file.canRead()) && (file.isFile());
        
        if (isValid)
        {
            ++this.fileCount;
        }
    }
    
    /**
     * Check if a file is readable (by our UID)
     * 
     * @param file File to check
     * @return TRUE if readable, FALSE if not
     */
    static boolean isReadableFile(File file)
    {
        return (file.exists() && file.canRead()) && (file.isFile());
    }
    
    /**
     * Initialize scanner with root path.
     * 
     * @param pathname Root pathname
     * @return TRUE if everything went according to plan, FALSE if error occurred
     */
    protected final boolean start(String pathname)
    {
        cancelled = false;
        // A fresh start clears any earlier cancel before the root is checked.
        return startAt(new File(pathname));
    }
    
    /**
     * Initialize scanner with root file. 
     * 
     * @param root Root File
     * @return TRUE if everything went according to plan, FALSE if error occurred
     */
    protected final boolean startAt(File root)
    {
        /* Verify that root can be read. */
        boolean rootIsValid = (root.exists() && root.canRead());
        
        // On an unreadable root, started stays false so enumerateAll() does nothing. pending is
        // left as it was.
        if (!rootIsValid)
        {
            started = false;
            return false;
        }
        
        cancelled = false;

        /* Prepare to run through every file under root. */
        pending.removeAllElements();
        
        this.root = root;
        // A root that is a plain file is returned by the first nextFile() call.
        pending.push(this.root);
        
        enumerated = false;
        visitedCount = 0;
        fileCount = 0;
            
        started = true;
        // Must come after this.root is assigned, because isExcludedPath() compares against root.
        rootIsEmulated = isExcludedPath(root);
        
        return true;
    }
    
    /**
     * Let the scanner do its enumeration.
     */
    protected final void enumerateAll()
    {
        if (!started)
        {
            return;
        }
        
        if (!enumerated)
        {
            // A separate stack walks the same tree again, leaving pending intact for
            // nextFile(scanner.pending).
            Stack<File> countPending = new Stack<File>();
            countPending.push(root);
            File file = nextFile(countPending);
            while (file != null && !cancelled)
            {
                ++visitedCount;
                countFile(file);
                
                file = nextFile(countPending);
            }
            // Set even when a cancel cut the walk short. fileCount then stays partial and is never
            // recounted.
            enumerated = true;
        }
    }

    /**
     * Get next file from processing stack. 
     *
     * @param pending Stack of File objects in processing order
     * @return Next file or <code>null</code> if all files have been tested.
     *
     */
    final File nextFile(Stack<File> pending)
    {
        // Depth-first walk: a directory's children are pushed, and the last-listed child comes out
        // first. Null means the stack is empty or the scan was cancelled.
        while (!pending.isEmpty() && !cancelled)
        {
            File child = pending.pop();
                    
            // Entries that are neither files nor directories are popped and dropped.
            boolean isFile = child.isFile();
            if (isFile)
            {
                /* File found, prepare response. */
                return child;
            }
           
            /* Otherwise treat as a directory. */
            if (child.isDirectory())
            {
                /* Descend unless the directory is excluded; exclusions are ignored when the root itself is excluded. */
                if ((rootIsEmulated || !isExcludedPath(child)))
                {
                    // list() yields null when the directory cannot be read. Such a directory is
                    // skipped without error.
                    String[] childlist = child.list();
                    if (childlist != null)
                    {
                      for (int i = 0; i<childlist.length; i++)
                      {
                        File newFile = new File(child.getAbsolutePath(), childlist[i]);
                        childlist[i] = null;
                        pending.push(newFile);
                      }
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Check if candidate for excluded paths.
     * NOTE: Used only with Jelly Bean and newer.
     * 
     * @param candidate Path to be checked
     * @return TRUE if path is excluded from scanning, FALSE if not
     */
    private boolean isExcludedPath(File candidate)
    {
        boolean isExcluded = false;
        
        // API level 16 and up only. On older releases nothing is excluded.
        if (Build.VERSION.SDK_INT > 15)
        {
            String candidateString = candidate.getAbsolutePath();
            
            /* Skip /storage/emulated/legacy unless it is the root being scanned. */
            if (!root.getAbsolutePath().equals("/storage/emulated/legacy") && candidateString.equals("/storage/emulated/legacy"))
            {
                // The legacy view is skipped inside a scan, but it can still be scanned when it is
                // the root.
                return true;
            }
            else if (candidateString.startsWith("/storage/sdcard") && (candidateString.indexOf('/', 15) == -1))
            {
                /* Skip /storage/sdcard* entries that resolve to another location. */
                String candidateCanonicalString;
                // Reached only for /storage/sdcard plus a suffix with no further slash. The slash
                // search starts at 15, the prefix length, so /storage/sdcard0 matches but
                // /storage/sdcard0/x does not.
                try
                {
                    candidateCanonicalString = candidate.getCanonicalPath();
                }
                catch (IOException e)
                {
                    // If the path cannot be resolved, it counts as its own canonical form and is
                    // not excluded.
                    candidateCanonicalString = candidateString;
                }
                // Excluded when the entry resolves elsewhere. When such an entry is the root,
                // rootIsEmulated lifts all exclusions.
                isExcluded = !candidateString.equals(candidateCanonicalString);
            }
        }
        
        return isExcluded;
    }
}
