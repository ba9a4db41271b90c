package com.telteno.ufo.util.skeletonapk;

import com.telteno.ufo.scanner.ApkFile;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class is used for creating a "skeleton" version of scanned APK file,
 * a lightweight version of it.
 * When given an APK and JSON filter configuration as parameters, this class
 * will create a local ZIP archive consisting of entries selected based on the
 * filter configuration.
 */
public class SkeletonApk {

    /**
     * Returns the skeleton stored in the cache directory under the input's SHA-1, or null when the
     * worker or an I/O step fails.
     */
    public static File createSkeletonApk(ApkFile input, String skeletonConfig) {
        
        File apk = null;
        BufferedOutputStream ssf = null;
        InputStream in = null;
        
        try {
            
            SkeletonApkWorker w = new SkeletonApkWorker(new File(input.getAbsolutePath()), skeletonConfig);
            int n = 0;

            if (w.status != SkeletonApkWorker.SKELETON_ERR.NONE) {
                throw new IllegalStateException("not initialized!");
            }
        
            in = w.pipeIn;

            SkeletonApkCache c = SkeletonApkCache.getInstance();

            String teststuff = input.getSha1();

            c.ensureCacheDir();
            // Naming the file by SHA-1 lets trimCache match it to its reputation cache item by
            // name.
            apk = new File(c.cacheDir + teststuff);

            // Remove unused files from the cache before adding
            c.trimCache(apk);

            ssf = new BufferedOutputStream(new FileOutputStream(apk));
            byte[] block = new byte[0x2000];

            // Ends only at end of stream, which the worker gives by closing its pipe, also after a
            // failed write.
            while (0 < (n = in.read(block, 0, 0x1000))) {
                ssf.write(block, 0, n);
            }

            ssf.close();
            
        } catch (SkeletonApkException e) {
            apk = null;
        } catch (IOException e) {
            apk = null;
        } finally {
            if (ssf != null) {
                try { ssf.close(); } catch (IOException e) {}
            }
            if (in != null) {
                try { in.close(); } catch (IOException e) {}
            }
        }
        
        return apk;
    }
}
