package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.telteno.antispam.CallBlockerOn;
import com.telteno.antispam.CallSmsLog;
import com.telteno.ms.R;
import com.telteno.ms.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The block history lists blocked calls and messages newest first; cleared logs empty it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BlockHistoryTest {
    @Test
    public void blockedCallsAndMessagesShowNewestFirstAndClearedLogsEmptyTheList() throws Exception {
        Application app = CallBlockerOn.start();
        long now = System.currentTimeMillis();
        log(app, CallSmsLog.Call.contentUri, "+358401111111", now - 3000, 1);
        log(app, CallSmsLog.Sms.contentUri, "+358402222222", now - 1000, -1);
        log(app, CallSmsLog.Call.contentUri, "+358403333333", now - 2000, 0);

        BlockHistoryActivity screen = Robolectric.buildActivity(BlockHistoryActivity.class).setup().get();
        Screens.settle();
        ListView list = (ListView) screen.findViewById(R.id.lv_block_history);
        assertEquals(3, list.getCount());
        String[] expected = {"+358402222222|2", "+358403333333|0", "+358401111111|1"};
        for (int i = 0; i < expected.length; i++) {
            BlockHistoryListItem item = (BlockHistoryListItem) list.getItemAtPosition(i);
            assertEquals(expected[i], item.phoneNumber + "|" + item.type);
        }
        Screens.save(screen, "block-history");

        app.getContentResolver().delete(CallSmsLog.Call.contentUri, null, null);
        app.getContentResolver().delete(CallSmsLog.Sms.contentUri, null, null);
        Screens.settle();
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_empty_block_history).getVisibility());
        Screens.save(screen, "block-history-empty");
    }

    private static void log(Application app, Uri log, String number, long date, int type) {
        ContentValues values = new ContentValues();
        values.put("c0", number);
        values.put("c1", number);
        values.put("c2", date);
        if (type >= 0) {
            values.put("c3", type);
        }
        app.getContentResolver().insert(log, values);
    }
}
