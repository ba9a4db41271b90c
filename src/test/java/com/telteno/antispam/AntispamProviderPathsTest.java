package com.telteno.antispam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.telteno.ms.SignedPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The call blocker's provider: each table's directory and item paths, the settings row that can
 * only be read and updated, and logs capped at 30 rows.
 */
@RunWith(RobolectricTestRunner.class)
public class AntispamProviderPathsTest {
    private static final String BASE = "content://com.telteno.ms.connect.antispam.antispamprovider/";

    @Test
    public void pathsTypesSettingsAndLogCap() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SignedPackage.install(app);
        ContentResolver resolver = app.getContentResolver();

        assertEquals("vnd.android.cursor.dir/vnd.telteno.blacklistitem", resolver.getType(Blacklist.Contacts.contentUri));
        assertEquals("vnd.android.cursor.item/vnd.telteno.smslogitem", resolver.getType(Uri.parse(BASE + "sms_log/3")));
        assertNull(resolver.getType(Settings.contentUri));
        for (String path : new String[] {"unknown", "settings/1", "black_list_settings/x"}) {
            try {
                resolver.query(Uri.parse(BASE + path), null, null, null, null);
                fail(path);
            } catch (IllegalArgumentException expected) {
            }
        }
        try {
            resolver.insert(Uri.parse(BASE + "call_log/5"), log("0401111111"));
            fail("insert on an item path");
        } catch (IllegalArgumentException expected) {
        }

        // settings: one row of defaults, updated but never inserted or deleted
        assertEquals(1, Settings.getInt(app, "c2"));
        assertNull(resolver.insert(Settings.contentUri, new ContentValues()));
        assertEquals(0, resolver.delete(Settings.contentUri, null, null));
        ContentValues off = new ContentValues();
        off.put("c3", 0);
        assertEquals(1, resolver.update(Settings.contentUri, off, null, null));
        assertEquals(0, Settings.getInt(app, "c3"));

        // the call log keeps the newest 30 rows; an item path reaches one row
        Uri first = resolver.insert(CallSmsLog.Call.contentUri, log("0400000000"));
        for (int i = 1; i <= 30; i++) {
            assertNotNull(resolver.insert(CallSmsLog.Call.contentUri, log("04000000" + (10 + i))));
        }
        assertEquals(30, count(resolver, CallSmsLog.Call.contentUri, null, null));
        assertEquals(0, count(resolver, first, null, null));
        assertEquals(1, count(resolver, CallSmsLog.Call.contentUri, "c0=?", new String[] {"0400000040"}));
        Uri newest = Uri.parse(CallSmsLog.Call.contentUri + "/31");
        assertEquals(1, resolver.delete(newest, null, null));
        assertEquals(29, count(resolver, CallSmsLog.Call.contentUri, null, null));
    }

    @Test
    public void sortedLogKeepsTiesAndMixedSelectionFindsTheNumber() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SignedPackage.install(app);
        ContentResolver resolver = app.getContentResolver();

        // two calls blocked in the same millisecond both come back in the history's order
        for (String number : new String[] {"0401111111", "0402222222"}) {
            ContentValues call = log(number);
            call.put("c2", 1000L);
            resolver.insert(CallSmsLog.Call.contentUri, call);
        }
        Cursor sorted = resolver.query(CallSmsLog.Call.contentUri, null, null, null, "c2 DESC");
        try {
            assertEquals(2, sorted.getCount());
        } finally {
            sorted.close();
        }

        // a block-list query whose number follows a comparison finds the row
        ContentValues entry = log("0403333333");
        entry.put("c2", 1);
        entry.put("c4", 1);
        resolver.insert(Blacklist.Contacts.contentUri, entry);
        assertEquals(1, count(resolver, Blacklist.Contacts.contentUri, "c3>? AND c0=?", new String[] {"0", "0403333333"}));
    }

    private static ContentValues log(String number) {
        ContentValues values = new ContentValues();
        values.put("c0", number);
        values.put("c1", number);
        values.put("c3", 1);
        return values;
    }

    private static int count(ContentResolver resolver, Uri uri, String selection, String[] args) {
        Cursor c = resolver.query(uri, null, selection, args, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }
}
