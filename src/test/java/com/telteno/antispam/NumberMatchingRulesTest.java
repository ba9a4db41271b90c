package com.telteno.antispam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteConstraintException;

import com.telteno.ms.R;
import com.telteno.ms.Screens;
import com.telteno.ms.SignedPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * Which numbers count as blocked: a loose match on the number (PhoneNumberUtils.compare), only
 * entries that block incoming calls, never an emergency number; the store refuses a number already
 * blocked or an emergency one, and a bulk insert skips them.
 */
@RunWith(RobolectricTestRunner.class)
public class NumberMatchingRulesTest {
    @Test
    public void blockedNumbersMatchLooselyAndTheStoreRefusesBlockedAndEmergencyNumbers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SignedPackage.install(app);
        insert(app, "+358401234567", 1);
        insert(app, "+358405555555", 0);
        Screens.settle();

        assertTrue(Blacklist.isBlocked("0401234567"));
        assertTrue(Blacklist.isBlocked("+358 40 123 4567"));
        assertFalse(Blacklist.isBlocked("+358401234568"));
        // c2 = 0: calls from this number are not blocked
        assertFalse(Blacklist.isBlocked("0405555555"));

        expectRefused(app, "0401234567", R.string.result_cannot_insert_blocked_number);
        expectRefused(app, "112", R.string.result_cannot_insert_emergency_number);

        ContentValues[] batch = {values("112", 1), values("0402222222", 1), values("+358402222222", 1), values("0401234567", 1), values("0403333333", 1)};
        assertEquals(2, app.getContentResolver().bulkInsert(Blacklist.Contacts.contentUri, batch));
        assertTrue(Blacklist.isBlocked("0403333333"));

        ArrayList entries = Blacklist.queryEntries(app, new String[] {"c0", "c1"}, "c2= 1");
        assertEquals("+358401234567", Blacklist.findMatchingEntry("0401234567", entries).getAsString("c0"));
        assertNull(Blacklist.findMatchingEntry("0409999999", entries));
    }

    private static void expectRefused(Application app, String number, int message) {
        try {
            app.getContentResolver().insert(Blacklist.Contacts.contentUri, values(number, 1));
            fail(number);
        } catch (SQLiteConstraintException e) {
            assertEquals(app.getString(message), e.getMessage());
        }
    }

    private static void insert(Application app, String number, int blockIncoming) {
        app.getContentResolver().insert(Blacklist.Contacts.contentUri, values(number, blockIncoming));
    }

    private static ContentValues values(String number, int blockIncoming) {
        ContentValues values = new ContentValues();
        values.put("c0", number);
        values.put("c1", number);
        values.put("c2", blockIncoming);
        values.put("c3", 1);
        values.put("c4", 1);
        return values;
    }
}
