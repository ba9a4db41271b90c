/*
 * Builds storage paths: a "guardian/guardian" directory under the application's data directory,
 * the external storage root, and a fixed file placed in that root.
 */
package com.telteno.common;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Environment;

import java.io.File;

public class FileNameProvider extends ContextWrapper {

    public FileNameProvider(Context base) {
        super(base);
    }

    // get application ("guardian") data directory
    public final String getGuardianDataDir() {
        return getApplicationInfo().dataDir + File.separator + "guardian" + File.separator + "guardian";
    }

    public static String getExternalStoragePath() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    /**
     * Computed once, when the class is initialized, from the external storage path at that time.
     */
    public static final String LICENSE_BYPASS_FILE = new File(getExternalStoragePath(), "licence_bypass_safe.xml").toString();
}
