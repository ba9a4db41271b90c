/*
 * Builds a reduced copy of an APK's ZIP entries and streams it through a pipe from its own thread.
 * The constructor parses the JSON filter into exact-name, directory-prefix and added-content maps,
 * then scans the source ZIP and keeps the entries that match. On any setup failure it closes what
 * it opened and throws SkeletonApkException, so the thread never starts. Otherwise run() writes
 * each selected entry, cutting preview-limited entries short and padding them with zeros to their
 * original size, then appends the added files. A caller reads pipeIn concurrently while run()
 * writes.
 */
package com.telteno.ufo.util.skeletonapk;

import android.util.Base64;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SkeletonApkWorker is used by SkeletonApk to compress the
 * entries that match configured filters in a thread of it's own.
 */
public class SkeletonApkWorker extends Thread {

    private ZipFile zipFile;                                                  // initial zipfile object
    /**
     * Package-visible so the caller can read the finished ZIP bytes; it is connected to pipeOut,
     * which only run() writes.
     */
    PipedInputStream pipeIn;                                                  // apk output stream
    private PipedOutputStream pipeOut;                                        // apk input stream
    private ZipOutputStream zipOut;                                           // zip output
    /**
     * Headers written by run(), in write order.
     */
    private Vector<ZipEntry> writtenEntries = new Vector<ZipEntry>();
    private Vector<SelectedSkeletonFile> selectedFiles = new Vector<SelectedSkeletonFile>();

    /**
     * fileFilters keys are exact, case-sensitive entry names, while dirFilters keys are lowercased
     * prefixes; both map to a SkeletonApkFilter.
     */
    private HashMap fileFilters = new HashMap();
    private HashMap dirFilters = new HashMap();
    /**
     * Entry name to decoded bytes; these entries are written after all selected entries.
     */
    private HashMap addedContent = new HashMap();

    /**
     * NONE unless setup or run() fails; run() reads it in its finally block to decide whether to
     * close the pipe.
     */
    SKELETON_ERR status;

    public SkeletonApkWorker(File _zipFile, String skeletonFilter) throws SkeletonApkException {

        this.setName("SkeletonApkWorker/" + this.getName());

        // Set before the try so any catch can override it; the checks after the try rely on this.
        status = SKELETON_ERR.NONE;

        try {

           pipeOut = new PipedOutputStream();
           // 0x1F400 is 128000 bytes; once the buffer is full, writes in run() block until the
           // reader drains it.
           pipeIn = new PipedInputStream(pipeOut, 0x1F400);
           // The filter is parsed before the ZIP is opened, so a bad filter fails without touching
           // the file.
           parseConfig(skeletonFilter);
           zipFile = new ZipFile(_zipFile);

            for (Enumeration entries = zipFile.entries(); entries.hasMoreElements();) {
                SelectedSkeletonFile entry = selectEntry((ZipEntry) entries.nextElement());

                if (entry != null) {
                    selectedFiles.add(entry);
                }
            }
        }
        catch (FileNotFoundException e) {
            status = SKELETON_ERR.FILE_NOT_FOUND;
        }
        catch (ZipException e) {
            status = SKELETON_ERR.ZIPFILE;
        }
        catch (IOException e) {
            status = SKELETON_ERR.IO;
        }
        catch (JSONException e) {
            status = SKELETON_ERR.FILTER;
        }

        // A well-formed filter that matches no entry is still treated as a failure.
        if (status == SKELETON_ERR.NONE && selectedFiles.size() == 0) {
            status = SKELETON_ERR.EMPTY_SKELETON;
        }

        // The thread has not started yet, so anything opened so far has to be closed here before
        // throwing.
        if (status != SKELETON_ERR.NONE) {

            if (zipOut != null) {
                try { zipOut.close(); } catch(IOException e) {}
            }

            if (pipeOut != null) {
                try { pipeOut.close(); } catch(IOException e) {}
            }

            if (zipFile != null) {
                try { zipFile.close(); } catch(IOException e) {}
            }

            throw new SkeletonApkException(status, "SkeletonAPK init failed");
        }

        // Starting only after successful setup means run() always has an open ZIP file and a
        // non-empty selection.
        start();
    }

    /*
     * Helper function for padding files that were cut short by preview
     * sizing with zero bytes.
     */
    private long writeZeros(long count)
    throws IOException {

        long totalWritten = 0;

        byte[] block = new byte[64000];

        while (totalWritten < count) {

            // Chunks are capped at the buffer length; for example, count 150000 writes 64000,
            // 64000, then 22000. A count of zero or less writes nothing and returns 0.
            int blockSize = (int) Math.min(count - totalWritten, block.length);

            zipOut.write(block, 0, blockSize);
            totalWritten += blockSize;

        }

        return totalWritten;
    }

    /*
     * Sample configuration file 
     *  {
     *    "APK": {
     *      "include": [
     *        { "file": "AndroidManifest.xml" },
     *        { "file": "classes.dex", "preview": 1 },
     *        { "dir": "assets" },
     *        { "dir": "META-INF" },
     *        { "dir": "res" },
     *        { "file": "resources.arsc" }
     *      ],
     *      "add": [
     *        { "file": "ufo_skeleton_version.txt", "content": "ZWNmNDBiMTRhNDI4MDY5NzkyZWE2ZWQ5NTViYjM2MjhjMWM2YWUyYg==" }
     *      ]
     *    }
     *  }
     */
    private void parseConfig(String jsonSkeletonFilter)
    throws JSONException {

        JSONArray jsonArray;
        JSONObject jsonFile;

        // The whole config is in a "APK" object.
        JSONObject jsonFilter = new JSONObject(jsonSkeletonFilter);
        // Without an "APK" object both filter maps stay empty, so the check at the end rejects the
        // config.
        if (jsonFilter.has("APK") == true) {
            jsonFilter = jsonFilter.getJSONObject("APK");

            if (jsonFilter.has("include") == true) {

                jsonArray = jsonFilter.getJSONArray("include");

                for (int i=0; i < jsonArray.length(); i++) {
                    jsonFile = jsonArray.getJSONObject(i);

                    if (jsonFile.has("file") == true) {

                        String filename = jsonFile.getString("file");
                        // A preview of 0 means the entry is copied in full.
                        int previewSize = jsonFile.optInt("preview", 0);

                        fileFilters.put(filename, new SkeletonApkFilter(previewSize));
                    }
                    else if (jsonFile.has("dir") == true) {

                        String dirname = jsonFile.getString("dir");
                        int previewSize = jsonFile.optInt("preview", 0);

                        // Lowercased to match the lowercased entry name in selectEntry; a repeated
                        // key replaces the earlier filter.
                        dirFilters.put(dirname.toLowerCase(), new SkeletonApkFilter(previewSize));
                    }
                }
            }

            if (jsonFilter.has("add") == true) {

                jsonArray = jsonFilter.getJSONArray("add");

                for (int i=0; i < jsonArray.length(); i++) {
                    jsonFile = jsonArray.getJSONObject(i);

                    if (jsonFile.has("file") == true) {

                        String filename = jsonFile.getString("file");
                        // When "content" is absent, a fixed Base64 default is decoded instead.
                        byte[] content = Base64.decode(jsonFile.optString("content", "ZWNmNDBiMTRhNDI4MDY5NzkyZWE2ZWQ5NTViYjM2MjhjMWM2YWUyYg=="), Base64.DEFAULT);

                        addedContent.put(filename, content);
                    }
                }
            }
        }

        // Only include filters count here, so a config that has only "add" items is rejected.
        if (dirFilters.size() == 0 && fileFilters.size() == 0) {
            throw new JSONException("badly formed skeleton apk filter");
        }
    }

    private SelectedSkeletonFile selectEntry(ZipEntry entryFile) {

        // An exact name match takes priority over any directory prefix.
        String entryName = entryFile.getName();

        // Check for exact filename match
        if (fileFilters.containsKey(entryFile.getName()) == true) {
            return new SelectedSkeletonFile((SkeletonApkFilter) fileFilters.get(entryName), entryFile);
        }

        // If several prefixes match, such as "res" and "res/raw" for "res/raw/a", HashMap
        // iteration order decides which filter is used.
        for (Iterator d = dirFilters.keySet().iterator(); d.hasNext();) {

            String filtername = (String) d.next();

            // Case-insensitive directory prefix matching
            if (entryName.toLowerCase().startsWith(filtername) == true) {
                return new SelectedSkeletonFile((SkeletonApkFilter) dirFilters.get(filtername), entryFile);
            }
        }

        // Null leaves the entry out of the skeleton.
        return null;
    }

    @Override
    public void run() {

        try {

            byte[] block = new byte[64000];

            // Constant file timestamp for all written entries
            GregorianCalendar fileDate = new GregorianCalendar(2000, 1, 1, 1, 1, 1);

            zipOut = new ZipOutputStream(pipeOut);
            for(SelectedSkeletonFile ssf : selectedFiles) {

                ZipEntry fileHeader = ssf.entry;
                // Only the name is copied, so ZipOutputStream computes size, CRC and method
                // itself; the fixed time makes repeated runs on the same input produce identical
                // headers.
                ZipEntry newHeader = new ZipEntry(fileHeader.getName());
                newHeader.setTime(fileDate.getTimeInMillis());
                
                zipOut.putNextEntry(newHeader);

                InputStream in = zipFile.getInputStream(fileHeader);
                // sIndex is the preview byte limit, and 0 means no limit.
                int n = 0, sIndex = ssf.filter.preview;
                int written = 0;

                // Preview + use zero filled byte blocks to cut short the file
                boolean havePreviewSize = false;
                // Stops at end of stream (-1) or once the preview is reached. For example, with
                // preview 1 and a 5000-byte entry, the first read is clipped to 1 byte, then 4999
                // zeros are written and the loop exits, so the entry keeps its original length.
                while (0 <= (n = in.read(block)) && ! havePreviewSize) {

                    if (sIndex > 0)
                        n = Math.min(n, sIndex - written);

                    zipOut.write(block, 0, n);
                    written += n;

                    if (sIndex > 0 && written >= sIndex) {
                    	havePreviewSize = true;
                        // getSize() is -1 when the size is unknown, which makes the count
                        // negative, so writeZeros writes nothing.
                        writeZeros(fileHeader.getSize() - written);
                    }
                }

                zipOut.closeEntry();

                writtenEntries.add(newHeader);
            }

            // Added files follow all selected entries in HashMap order; a name that duplicates a
            // selected entry makes putNextEntry throw a ZipException, which the IOException catch
            // handles.
            for(Iterator i = addedContent.keySet().iterator(); i.hasNext();) {
                String filename = (String)i.next();
                ZipEntry zipEntry = new ZipEntry(filename);
                zipEntry.setTime(fileDate.getTimeInMillis());

                zipOut.putNextEntry(zipEntry);

                byte[] b = (byte[]) addedContent.get(filename);
                zipOut.write(b, 0, b.length);

                zipOut.closeEntry();

                writtenEntries.add(zipEntry);
            }

            // Writes the central directory; without it the reader would receive an incomplete
            // archive.
            zipOut.finish();

        }
        catch (IOException e) {
            // The pipe is left open so the reader gets an IOException once this thread ends
            status = SKELETON_ERR.IO;
        }
        finally {
        	
            // Closing only on success ends the reader's stream cleanly, so its read returns -1.
            if (zipOut != null && status == SKELETON_ERR.NONE) {
                try { zipOut.close(); } catch(IOException e) {}
            }

            if (pipeOut != null && status == SKELETON_ERR.NONE) {
                try { pipeOut.close(); } catch(IOException e) {}
            }

            // Clean up what is left unclean
            if (zipFile != null) {
                // The source ZIP is closed whether or not the run succeeded, because the
                // constructor only lets the thread start after opening it.
                try { zipFile.close(); } catch(IOException e) {}
            }
        }
    }

    /**
     * Outcome codes: NONE is 0, and each failure kind has its own negative value.
     */
    public enum SKELETON_ERR {
        NONE(0),
        FILE_NOT_FOUND(-5001),
        ZIPFILE(-5002),
        IO(-5003),
        FILTER(-5004),
        EMPTY_SKELETON(-5005);

        @SuppressWarnings("unused")
		private int code;

        private SKELETON_ERR(int code) {
            this.code = code;
        }
    }

    /**
     * Holds the preview byte count for one include rule.
     */
    class SkeletonApkFilter {
        public SkeletonApkFilter(int previewSize) {
            preview = previewSize;
        }
        public int preview = 0;
    }

    /**
     * Pairs a source entry with the filter that selected it, so run() knows its preview limit.
     */
    class SelectedSkeletonFile {
        final SkeletonApkFilter filter;
        final ZipEntry entry;

        private SelectedSkeletonFile(SkeletonApkFilter targetFilter, ZipEntry targetEntry) {
            filter = targetFilter;
            entry = targetEntry;
        }
    }
}
