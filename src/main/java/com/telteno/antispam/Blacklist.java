/*
 * Keeps an in-memory list of blocked numbers taken from the black list table and answers block
 * checks against it, while also reading whole table rows through the content resolver.
 * queryEntries turns each cursor row into a ContentValues, and findMatchingEntry scans such a list
 * for a row whose c0 matches a number. reloadBlockedNumbers rebuilds the list from a
 * BlacklistProviderHandler and removeBlockedNumber trims it. Every method that touches the list is
 * synchronized on the class, so a check never sees a half-rebuilt list, and emergency numbers are
 * never added to it.
 */
package com.telteno.antispam;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.telephony.PhoneNumberUtils;

import com.telteno.common.PhoneNumberUtility;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public final class Blacklist {
    // Table columns
    public static final class Contacts implements BaseColumns {
        // The uri of the black list table
        public static final Uri contentUri = Uri.parse("content://com.telteno.ms.connect.antispam.antispamprovider/" + "black_list_settings");
        // the columns that can be set
        public static final HashSet<String> requiredColumns = new HashSet<String>() {
            {
                // c0 holds the phone number that findMatchingEntry and reloadBlockedNumbers read;
                // c0 and c1 are both read back as strings.
                add("c0");
                add("c1");
            }
        };
    }

    // the numbers which are blocked are stored here for easy access
    private static ArrayList<String> blockedNumbers = new ArrayList<String>();

    // query blacklist table
    public static synchronized ArrayList queryEntries(Context context, String[] projection, String whereStatement) {
        Cursor c = null;
        // Stays null when the cursor is null or has no rows, so callers must check for null as
        // well as for an empty list.
        ArrayList result = null;
        try {
            c = context.getContentResolver().query(Contacts.contentUri, projection, whereStatement, null, null);
            if (c != null && c.moveToFirst()) {
                result = new ArrayList();
                final int columnCount = c.getColumnCount();
                do {
                    ContentValues values = new ContentValues();
                    for (int i = 0; i < columnCount; i++) {
                        String columnName = c.getColumnName(i);
                        // check if string or numeric type
                        if ("c0".equals(columnName)
                                || "c1".equals(columnName)) {
                            values.put(columnName, c.getString(i));
                        } else if ("c2".equals(columnName)
                                || "c3".equals(columnName) ||
                                "c4".equals(columnName)) {
                            // c2, c3 and c4 are stored as Long and any other column as a string,
                            // so a c2 of 1 comes back as a Long of 1.
                            values.put(columnName, c.getLong(i));
                        } else {
                            values.put(columnName, c.getString(i));
                        }
                    }
                    result.add(values);
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    /*
     * Search through the list of ContentValue entries(expected to contain
     * column c0 which will be used as the phones), to find which entry
     * contains the number in parameter
     */
    public static final ContentValues findMatchingEntry(String number, ArrayList contacts) {
        // Linear scan where the first match wins; the result is null when nothing matches, and
        // contacts must not be null.
        Iterator contactItr = contacts.iterator();
        while (contactItr.hasNext()) {
            ContentValues contentValues = (ContentValues) contactItr.next();
            if (PhoneNumberUtility.comparePhoneNumbers(number, contentValues.getAsString("c0"))) {
                return contentValues;
            }
        }
        return null;
    }

    public static final synchronized boolean isBlocked(String number) {
        for (String stringNumber: blockedNumbers) {
            // PhoneNumberUtils.compare ignores formatting, so a number can match a stored entry
            // written with different separators.
            if(PhoneNumberUtils.compare(number, stringNumber)) {
                return true;
            }
        }

        return false;
    }

    static synchronized void reloadBlockedNumbers(BlacklistProviderHandler phandler) {
        // Cleared first, so if the query throws, the list stays empty until the next reload.
        blockedNumbers.clear();
        Cursor c = null;

        try {
            // Goes through the handler instead of a resolver, selecting c0 of rows whose c2 equals
            // "1".
            c = phandler.query(Contacts.contentUri, new String[] { "c0" },
                    "c2=?", new String[] { "1" }, null);

            if (c.moveToFirst()) {
                do {
                    String number = c.getString(0);
                    // Leaving emergency numbers out means isBlocked can never return true for
                    // them.
                    if (!PhoneNumberUtils.isEmergencyNumber(number)) {
                        blockedNumbers.add(number);
                    }
                } while (c.moveToNext());
            }
        } catch (final Exception e) {
            // Do nothing
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    static synchronized void removeBlockedNumber(String number) {
        // Removes by exact string equality and only the first occurrence, so a stored copy with
        // different formatting stays in the list.
        blockedNumbers.remove(number);
    }
}
