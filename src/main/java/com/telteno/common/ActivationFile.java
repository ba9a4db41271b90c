package com.telteno.common;

import android.content.Context;

import com.telteno.ms.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Finds a subscription key that was provisioned as a file (name from the activation_file_name
 * setting): first in the program's own files, then on external storage. The key is the file's
 * first line and must be a valid subscription number; the licence server still decides on it.
 */
public class ActivationFile {
    public static final int STATUS_NOT_FOUND = 1;
    /** Found in the program's own files, which stay. */
    public static final int STATUS_FOUND = 2;
    /** Found on external storage; the path is given so the file can be removed. */
    public static final int STATUS_FOUND_REMOVABLE = 3;

    public static class ActivationFileResult {
        public final int status;
        public final String key;
        public final String filePath;

        ActivationFileResult(int status, String key, String filePath) {
            this.status = status;
            this.key = key;
            this.filePath = filePath;
        }
    }

    public static ActivationFileResult findActivationFile(Context context) {
        String name = context.getString(R.string.activation_file_name);
        if (name.isEmpty())
            return new ActivationFileResult(STATUS_NOT_FOUND, null, null);
        File own = new File(context.getFilesDir(), name);
        String key = readKey(own);
        if (key != null)
            return new ActivationFileResult(STATUS_FOUND, key, own.getPath());
        File external = new File(FileNameProvider.getExternalStoragePath(), name);
        key = readKey(external);
        if (key != null)
            return new ActivationFileResult(STATUS_FOUND_REMOVABLE, key, external.getPath());
        return new ActivationFileResult(STATUS_NOT_FOUND, null, null);
    }

    private static String readKey(File file) {
        if (!file.isFile())
            return null;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String line = reader.readLine();
            if (line != null && SubscriptionNumber.isValid(line.trim()))
                return SubscriptionNumber.normalize(line.trim());
        } catch (IOException e) {
            // unreadable: no key
        } finally {
            FileUtility.closeQuietly(reader);
        }
        return null;
    }
}
