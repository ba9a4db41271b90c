/*
 * Decides whether a file is an Android package through three checks in order. The file must be a
 * readable regular file of at least 22 bytes, and its first four bytes must match the ZIP
 * signature. The archive, opened as a ZipFile, must then contain both a META-INF/MANIFEST.MF and
 * an AndroidManifest.xml entry. ArrayIndexOutOfBoundsException and every checked exception yield
 * false after the stream is closed, and any other Throwable is rethrown after the close.
 */
package com.telteno.ufo.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public final class FileTypeDetectionUtility {
    // "PK\3\4", the ZIP local file header signature
    private static final byte[] ZIP_MAGIC = {80, 75, 3, 4};

    /**
     * Returns false rather than throwing for missing, unreadable or malformed input; for example a
     * JAR with a manifest but no AndroidManifest.xml passes the signature check yet fails the
     * entry lookup.
     */
    public static final boolean isApk(File file) {
        if (!file.exists() || !file.isFile() || !file.canRead()) {
            return false;
        }
        // smaller than an empty ZIP's end-of-central-directory record
        if (file.length() < 22) return false;
        FileInputStream fis = null;
        boolean result;
        try {
            fis = new FileInputStream(file);
            byte[] fileData = new byte[4];
            int readCount = 0;
            // A single read may return fewer bytes than asked, so the loop keeps filling the rest
            // of the buffer until all four bytes are in or the stream ends.
            do {
                int read = fis.read(fileData, readCount, 4 - readCount);
                // The stream ended before four bytes arrived, so the file cannot carry the
                // signature.
                if (read == -1) {
                    result = false;
                    try {
                        fis.close();
                        return result;
                    } catch (IOException e) {
                        return result;
                    }
                }
                readCount += read;
            } while (readCount < 4);
            if (Arrays.equals(fileData, ZIP_MAGIC)) {
                // The raw stream is closed and nulled before the archive is opened, so the catch
                // blocks do not try to close it again.
                fis.close();
                fis = null;
                ZipFile zipFile = new ZipFile(file);
                // Both entries must be present, and a missing one gives false.
                result = (zipFile.getEntry("META-INF/MANIFEST.MF") == null || zipFile.getEntry("AndroidManifest.xml") == null) ? false : true;
                zipFile.close();
                return result;
            } else {
                result = false;
            }
            try {
                fis.close();
                return result;
            } catch (IOException e) {
                return result;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            result = false;
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ignored) {
                }
                return result;
            }
            return result;
        } catch (FileNotFoundException e) {
            result = false;
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ignored) {
                }
                return result;
            }
            return result;
        } catch (ZipException e) {
            result = false;
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ignored) {
                }
                return result;
            }
            return result;
        } catch (IOException e) {
            result = false;
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ignored) {
                }
                return result;
            }
            return result;
        } catch (Throwable t) {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ignored) {
                }
            }
            throw t;
        }
    }
}
