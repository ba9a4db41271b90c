package com.telteno.antitheft;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import com.telteno.ms.R;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Test code only: the Finder build of the program. Finder and anti-theft are build flags; this
 * build is anti-theft, and a Finder test reads both flags as the Finder build sets them (Finder
 * on, anti-theft off).
 */
@Implements(Resources.class)
public class FinderBuild extends ShadowResources {
    @RealObject
    private Resources resources;

    @Implementation
    protected boolean getBoolean(int id) {
        if (id == R.bool.feature_finder_full || id == R.bool.feature_anti_theft_full)
            return id == R.bool.feature_finder_full;
        return reflector(BuildResources.class, resources).getBoolean(id);
    }

    /** The Finder build has the login portal that this build leaves out. */
    @Implementation
    protected String getString(int id) {
        return id == R.string.safe_portal_id ? "safe" : reflector(BuildResources.class, resources).getString(id);
    }

    @ForType(Resources.class)
    interface BuildResources {
        @Direct
        boolean getBoolean(int id);

        @Direct
        String getString(int id);
    }
}
