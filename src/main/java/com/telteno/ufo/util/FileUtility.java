/*
 * Computes a CRC32 checksum over a file's full contents, reading it in 8 KB chunks and closing the
 * stream on both the normal and the failing path.
 */
package com.telteno.ufo.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.CRC32;

public class FileUtility {
    /**
     * Returns the 32-bit CRC as a non-negative long, so an empty file gives 0; a missing file
     * throws when the stream is opened.
     */
    public static long checksumFile(File file) throws IOException {
        return checksumStream(new FileInputStream(file));
    }

    private static long checksumStream(FileInputStream fileInputStream) throws IOException {
        CRC32 crc32 = new CRC32();
        byte[] buffer = new byte[8192];
        try {
            int read = fileInputStream.read(buffer);
            // read returns -1 at end of file, which ends the loop.
            while (read > 0) {
                crc32.update(buffer, 0, read);
                read = fileInputStream.read(buffer);
            }
            try {
                fileInputStream.close();
            } catch (IOException e) {
            }
            return crc32.getValue();
        } catch (Throwable t) {
            try {
                fileInputStream.close();
            } catch (IOException e) {
            }
            throw t;
        }
    }
}
