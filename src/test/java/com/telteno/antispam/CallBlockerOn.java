package com.telteno.antispam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import com.telteno.core.RuntimeEngine;
import com.telteno.core.feature.Feature;
import com.telteno.ms.LicenceSeed;
import com.telteno.ms.Screens;
import com.telteno.ms.settings.ServiceState;

import org.robolectric.RuntimeEnvironment;

import java.util.Hashtable;

/**
 * Test code only: a phone with a valid licence (seeded) and the engine started on it, the call
 * blocker switched on as its page does, and one number on the block list.
 */
public final class CallBlockerOn {
    public static final String BLOCKED = "+358401234567";

    private CallBlockerOn() {
    }

    public static Application start() throws Exception {
        return start(new Hashtable<String, String>());
    }

    /** As above, the licence answer carrying the given further entries. */
    public static Application start(Hashtable<String, String> answer) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        LicenceSeed.store(app, ServiceState.Valid, LicenceSeed.inDays(300), answer);
        Screens.settle();
        // the engine as the program starts it once a licence is stored
        RuntimeEngine.getInstance().start(true, false);
        Screens.settle();
        RuntimeEngine.getInstance().postFeatureChange(Feature.CALL_BLOCKER.ordinal(), true);
        Screens.settle();
        ContentValues blocked = new ContentValues();
        blocked.put("c0", BLOCKED);
        blocked.put("c1", "Pest");
        blocked.put("c2", 1);
        blocked.put("c3", 1);
        blocked.put("c4", 1);
        app.getContentResolver().insert(Blacklist.Contacts.contentUri, blocked);
        Screens.settle();
        return app;
    }

    /** "number|label|type" of the newest blocked call, null if none. */
    public static String newestCall(Application app) {
        Cursor c = app.getContentResolver().query(CallSmsLog.Call.contentUri, new String[] {"c0", "c1", "c3"}, null, null, "c2 DESC");
        try {
            return c.moveToFirst() ? c.getString(0) + "|" + c.getString(1) + "|" + c.getInt(2) : null;
        } finally {
            c.close();
        }
    }

    /** The next service the program started of the given class (others it started are passed over). */
    public static Intent nextStartedService(Application app, Class<?> service) {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent() != null && service.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }

    public static int count(Application app, Uri uri) {
        Cursor c = app.getContentResolver().query(uri, null, null, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }
}
