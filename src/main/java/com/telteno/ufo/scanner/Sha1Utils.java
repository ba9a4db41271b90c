package com.telteno.ufo.scanner;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha1Utils {

    private static final char[] hexDigits = "0123456789abcdef".toCharArray();

    /**
     * Calculate the SHA-1 hash of a byte array.
     * 
     * @param bytes the bytes to hash
     * @return SHA-1 hash
     */
    public static String sha1OfBytes(byte[] bytes) {
        if (bytes == null) return null;

        try {
            MessageDigest d = MessageDigest.getInstance("SHA-1");

            d.update(bytes);

            return toHex(d.digest());
        }
        catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * Calculate the SHA-1 hash of a file.
     * 
     * @param path the path to hash
     * @return SHA-1 hash
     */
    private static String sha1OfPath(String path) {
        if (path == null) return null;

        InputStream inf = null;
        java.security.MessageDigest sha1 = null;
        byte[] buffer = new byte[8192];
        int read;
        try {
            inf = new FileInputStream(path);
            sha1 = MessageDigest.getInstance("SHA-1");

            // read returns -1 at end of stream. The buffer is never empty, so 0 does not occur
            // here.
            while ((read = inf.read(buffer)) > 0) {
                sha1.update(buffer, 0, read);
            }
            
            // Also closed in finally. A second close of a FileInputStream has no further effect.
            inf.close();

            return toHex(sha1.digest());
        }
        catch (NoSuchAlgorithmException e) {
            // A missing algorithm or any read failure yields null, never a hash of partial data.
            return null;
        }
        catch (IOException e) {
            return null;
        }
        finally {
            try {
                if (inf != null) {
                    inf.close();
                }
            }
            catch (IOException e) { }
        }
    }

    /**
     * Calculate the SHA-1 hash of a file.
     * 
     * @param file the file to hash
     * @return SHA-1 hash
     */
    protected static String sha1OfFile(File file) {
        if (file == null) return null;

        return sha1OfPath(file.getAbsolutePath());
    }

    /**
     * Decodes a base64 string and returns the decoded bytes as lowercase hex.
     * 
     * @param base64String the string to decode
     * @return hex string, or null if the input is null or not valid base64
     */
    protected static String sha1OfBase64(String base64String) {
        if (base64String == null) return null;

        try {
            // No hashing happens here. The decoded bytes are hex-encoded as is, so a 20-byte
            // base64 digest gives 40 hex characters.
            byte[] base64 = Base64.decode(base64String, Base64.DEFAULT);
            return toHex(base64);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String toHex(byte[] in) {
        // Two characters per byte. For example, byte 0xAB (signed -85) masks to 171, giving 'a'
        // from 171 >>> 4 = 10 and 'b' from 171 & 0xF = 11.
        char[] cs = new char[in.length << 1];

        for (int i = 0; i < in.length; i++) {
            int b = in[i] & 0xFF;
            cs[i << 1] = hexDigits[b >>> 4];
            cs[(i << 1) + 1] = hexDigits[b & 0xF];
        }

        return new String(cs);
    }
    
}
