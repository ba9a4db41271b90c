package com.telteno.ufo.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/*
 * ApkExtractor is responsible for extracting certain file(s) from a .apk package file.
 */
public class ApkExtractor
{
    // Extracts all entries matching given prefix from given archive to given destination directory
    public static Vector<String> extractEntries(String zipFileName, String prefix, String destinationPath) throws IOException
    {
        // A null destination yields null rather than an empty vector, so callers must handle both.
        if (destinationPath == null)
            return null;

        Vector<String> vectorFileNames = new Vector<String>();

        JarFile jar = new JarFile(zipFileName);
        try {
        Vector<ZipEntry> entries = listEntries(jar, prefix);

        int prefixLength = prefix.length();
        String destinationCanonical = new File(destinationPath).getCanonicalPath();
        Enumeration enumeration = entries.elements();
        while (enumeration.hasMoreElements()) {
            ZipEntry entry =  (ZipEntry) enumeration.nextElement();

            // Strip prefix when copying!
            String outputName = entry.getName().substring(prefixLength);

            File outFile = new File(destinationPath, outputName);
            // Rejects entries such as "../x" whose canonical path leaves the destination
            // directory.
            if (!isInside(destinationCanonical, outFile)) {
                throw new IOException("Entry is outside of the destination directory: " + entry.getName());
            }

            File dir = outFile.getParentFile();
            dir.mkdirs();   // Create potential folder structure into destination

            // Checksums of an existing file are computed but not compared
            if (outFile.exists()) {
                entry.getCrc();
                FileUtility.checksumFile(outFile);
            }

            // Any existing file is deleted, then rewritten from the archive.
            outFile.delete();

            FileOutputStream fileOut = new FileOutputStream(outFile);

            InputStream stream = jar.getInputStream(entry);
            try {
                copyStream(stream, fileOut);
            } finally {
                stream.close();
            }

            // Absolute paths are returned in archive entry order.
            vectorFileNames.add(outFile.getAbsolutePath());
        }
        } finally {
            jar.close();
        }

        return vectorFileNames;
    }

    // Tells whether given file resolves to a location within given canonical directory
    private static boolean isInside(String canonicalDir, File file) throws IOException
    {
        String canonicalFile = file.getCanonicalPath();
        // The separator is appended so that "/data/app" does not accept "/data/app2/x".
        String dirWithSeparator = canonicalDir.endsWith(File.separator) ? canonicalDir : canonicalDir + File.separator;
        return canonicalFile.equals(canonicalDir) || canonicalFile.startsWith(dirWithSeparator);
    }

    // Enumerates entries from given zip file; returns a vector of ZipEntry objects
    private static Vector<ZipEntry> listEntries(JarFile jarFile, String partialName)
    {
        Vector<ZipEntry> entries = new Vector<ZipEntry>();

        Enumeration enumeration = jarFile.entries();
        while (enumeration.hasMoreElements()) {
            ZipEntry entry = (ZipEntry) enumeration.nextElement();
            // An empty prefix matches every entry in the archive.
            if (entry.getName().startsWith(partialName)) {
                entries.add(entry);
            }
        }

        return entries;
    }

    // Copies given input stream to given output stream and closes the output stream
    private static void copyStream(InputStream input, FileOutputStream output) throws IOException
    {
        // An 8 KiB chunk is used for reads, and the same size for the output buffer.
        byte data[] = new byte[8 * 1024];
        BufferedOutputStream out = new BufferedOutputStream(output, data.length);

        int count;
        while ((count = input.read(data, 0, data.length)) != -1) {
            out.write(data, 0, count);
        }

        out.flush();
        out.close();
    }
}
