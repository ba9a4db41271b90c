package com.telteno.ufo;

import android.content.Context;

import com.telteno.ms.R;
import com.telteno.ufo.cache.ReputationCacheHandler;
import com.telteno.ufo.contentprovider.ContentProviderHelper;
import com.telteno.ufo.telemetry.TelemetryStorage;
import com.telteno.ufo.util.skeletonapk.SkeletonApkCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

/** Test code: fresh scan-engine singletons for each test, fixtures on disk, the scan manager. */
public final class UfoTestSupport {
    private UfoTestSupport() {
    }

    /** Drops the singletons that hold a previous test's context. */
    public static void reset() throws Exception {
        for (Class<?> c : new Class<?>[] {PersistentStorage.class, ContentProviderHelper.class,
                ReputationCacheHandler.class, TelemetryStorage.class, SkeletonApkCache.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        ScanManagerImpl.running = false;
    }

    /** Sets the context that the engine classes take from ScanManagerImpl, as the service does. */
    public static void useContext(Context context) throws Exception {
        Field f = ScanManagerImpl.class.getDeclaredField("appContext");
        f.setAccessible(true);
        f.set(null, context);
    }

    /** A scan manager on the given context with the resource credentials pushed, as AvFeature does. */
    public static ScanManagerImpl scanManager(Context context, UltralightService service) throws Exception {
        ScanManagerImpl manager = new ScanManagerImpl(context, service);
        String[] mapping = context.getResources().getStringArray(R.array.antivirusFileMapping);
        manager.addFileMapping(mapping[0], mapping[1]);
        return manager;
    }

    /** Copies a fixture from the test resources of this package into dir. */
    public static File fixture(String name, File dir) throws IOException {
        File out = new File(dir, name);
        try (InputStream in = UfoTestSupport.class.getResourceAsStream(name);
             FileOutputStream os = new FileOutputStream(out)) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
        }
        return out;
    }
}
