/*
 * Reads and writes single columns of the settings table through the content resolver. queryValue
 * returns one column of the first row as a string, getInt parses it and falls back to 0, and
 * putInt writes a decimal string with an update, but only when the provider's authority resolves.
 */
package com.telteno.antispam;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.util.HashSet;

public class Settings {
    public static final Uri contentUri = Uri.parse("content://com.telteno.ms.connect.antispam.antispamprovider/"
            + "settings");
    public static final HashSet keys = new HashSet();

    /**
     * Without a selection, only the first row returned is read; null comes back when the cursor is
     * null or has no rows.
     */
    private static synchronized String queryValue(Context context, String column) {
        String value = null;
        Cursor cursor = null;
        try
        {
            cursor = context.getContentResolver().query(Settings.contentUri, new String[] { column }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                value = cursor.getString(0);
            }
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }

        return value;
    }

    public static int getInt(Context context, String column) {
        String value = queryValue(context, column);
        int i = 0;
        try {
            // Null or non-numeric text throws NumberFormatException and leaves 0, so "12" gives 12
            // and "abc" gives 0.
            i = Integer.parseInt(value);
        } catch(NumberFormatException nfe) {
            // Swallow
        }
        return i;
    }

    public static boolean putInt(MobileSecurityApplication context, String column, int i) {
        // Stored as a decimal string, which is the form getInt parses back.
        String value = Integer.toString(i);
        ContentResolver cr = context.getContentResolver();
        
        // use the provider to allow this regardless of application context
        if(context.getPackageManager().resolveContentProvider(Settings.contentUri.getAuthority(), 0) == null) {
    		StringBuilder builder = new StringBuilder();
    		builder.append("Settings");
    		builder.append(" putString() unable to find provider for: ");
    		builder.append(Settings.contentUri);        	
        } else {
            // Reached only when the authority resolves; the update has no selection, and true
            // means at least one row changed.
            ContentValues cv = new ContentValues();
            cv.put(column, value);

            // do the update and return whether we succeeded
            return (cr.update(Settings.contentUri, cv, null, null) > 0);
        }
    
        // Reached only when no provider resolves for the authority.
        return false;
    }
}
