package com.telteno.ms.activation;

import android.os.Environment;

import com.telteno.common.DiskVolume;
import com.telteno.common.FileNameProvider;
import com.telteno.common.SubscriptionNumber;
import com.telteno.ms.engine.MobileSecurityApplication;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Searches storage for a file whose name carries a subscription key.
 */
public class ActivationKeyFetcher {

    /**
     * The pattern must match the whole file name, ignoring case, and group 1 holds the key. An
     * empty pattern returns null. The search covers each disk volume's path, the FileNameProvider
     * path when storage is mounted, and the public Downloads directory. The result is the first
     * valid key, normalized, or null.
     */
    public static String findActivationKey(final String fileNamePattern)
    {
        if (!fileNamePattern.isEmpty())
        {
            List<File> filesOnSdcard = new ArrayList<>();

            LinkedList<File> files = null;

            final Pattern pattern = Pattern.compile(fileNamePattern, Pattern.CASE_INSENSITIVE);

            List<DiskVolume> diskVolumes = DiskVolume.listVolumes(MobileSecurityApplication.getInstance());

            for (DiskVolume dv : diskVolumes) {
                File[] appInstallDirFiles = dv.path.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        Matcher match = pattern.matcher(filename);
                        return match.matches();
                    }
                });

                if (appInstallDirFiles != null) {
                    filesOnSdcard.addAll(Arrays.asList(appInstallDirFiles));
                } else {
                    // Directories that cannot be listed add no files.
                    filesOnSdcard.addAll(new LinkedList<File>());
                }
            }

            String state = Environment.getExternalStorageState();
            // Read-only media is enough because files are only listed.
            if (state.equals(Environment.MEDIA_MOUNTED) || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
                files = new LinkedList<>();
                File fgssoDataDir = new File(FileNameProvider.getExternalStoragePath());
                File[] fgssoFiles = fgssoDataDir.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        Matcher match = pattern.matcher(filename);
                        return match.matches();
                    }
                });
                if (fgssoFiles != null) {
                    files.addAll(Arrays.asList(fgssoFiles));
                }
                filesOnSdcard.addAll(files);
            }

            File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (downloadDir != null && downloadDir.exists()) {
                File[] keyFiles = downloadDir.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        Matcher match = pattern.matcher(filename);
                        return match.matches();
                    }
                });

                if (keyFiles != null) {
                    files = new LinkedList<>(Arrays.asList(keyFiles));
                } else {
                    files = new LinkedList<>();
                }
                filesOnSdcard.addAll(files);
            }

            // newest files first
            java.util.Collections.sort(filesOnSdcard, new java.util.Comparator() {
                @Override
                public int compare(Object file1, Object file2) {
                    File f1 = (File) file1;
                    File f2 = (File) file2;
                    // Arguments are compared in reverse, so a lastModified of 200 sorts before
                    // 100.
                    return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
                }
            });

            for (File file : filesOnSdcard)
            {
                // A key that fails SubscriptionNumber.isValid is skipped, and the next older file
                // is tried.
                Matcher match = pattern.matcher(file.getName());
                while (match.find())
                {
                    String key = match.group(1);
                    if (SubscriptionNumber.isValid(key)) {
                        return SubscriptionNumber.normalize(key);
                    }
                }
            }
        }
        return null;
    }
}
