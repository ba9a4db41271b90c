package com.telteno.ufo.scanner;

import java.io.File;

/**
 * Abstract base class for scannable items.
 * 
 */
public abstract class ScannableFile {

    public static enum FileType {
        UNKNOWN,
        APK
    }

    private String sha1 = null;

    protected final File file;

    /**
     * Constructs a new Scannableitem.
     * 
     * @param file file to be scanned
     */
    protected ScannableFile(File file) {
        this.file = file;
    }

    /**
     * @return the sha1
     */
    public final String getSha1() {
        // The hash is computed on first call and cached. A null result, such as from an unreadable
        // file, is not cached, so the next call reads the file again.
        if (sha1 == null) {
            sha1 = Sha1Utils.sha1OfFile(file);
        }
        return sha1;
    }

    /**
     * @return the filePath
     */
    public final String getAbsolutePath() {
        return file.getAbsolutePath();
    }

    /**
     * @return the file size
     */
    public final long getSize() {
        return file.length();
    }

    public abstract FileType getFileType();

    /**
     * Set only by subclasses. SkeletonApkFile sets it in its constructor.
     */
    protected boolean skeleton = false;

    /**
     * @return true if file is a skeleton
     */
    public final boolean isSkeleton() {
        return skeleton;
    }

}
