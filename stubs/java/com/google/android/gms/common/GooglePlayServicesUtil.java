// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil: the
// push stand-in is always there.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    /** @return 0, success */
    public static int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }
}
