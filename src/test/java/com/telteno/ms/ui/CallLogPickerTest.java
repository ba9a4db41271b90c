package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;
import android.widget.ListView;

import com.telteno.antispam.CallBlockerOn;
import com.telteno.ms.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The call log picker lists the phone's calls, newest first, and hands back the tapped one. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallLogPickerTest {
    /** The phone's call log. */
    public static class PhoneCallLog extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor calls = new MatrixCursor(projection);
            calls.addRow(new Object[] {2, null, "0501112222", System.currentTimeMillis() - 60000, CallLog.Calls.INCOMING_TYPE});
            calls.addRow(new Object[] {1, "Mallory", "0503334444", System.currentTimeMillis() - 3 * 86400000L, CallLog.Calls.MISSED_TYPE});
            return calls;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void tappedCallIsHandedBack() throws Exception {
        CallBlockerOn.start();
        Robolectric.buildContentProvider(PhoneCallLog.class).create(CallLog.AUTHORITY);
        CallLogActivity picker = Robolectric.buildActivity(CallLogActivity.class).setup().get();
        Screens.settle();
        ListView list = (ListView) picker.findViewById(android.R.id.list);
        assertEquals(2, list.getCount());
        Screens.save(picker, "call-log-picker");

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("Mallory", shadowOf(picker).getResultIntent().getStringExtra("name"));
        assertEquals("0503334444", shadowOf(picker).getResultIntent().getStringExtra("phone"));
    }
}
