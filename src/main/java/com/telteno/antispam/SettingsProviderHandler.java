/*
 * Settings table handler that only reads and updates: insert always returns null, delete always
 * returns 0, and a URI must have exactly one path segment.
 */
package com.telteno.antispam;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import java.util.List;

public class SettingsProviderHandler extends AntispamProviderHandler {
    SettingsProviderHandler(Context initialContext, AntiSpamDatabaseHelper dbHelper) {
        super(initialContext, dbHelper, "settings", Settings.contentUri, 0, Settings.keys);
    }

    /*
     * Inserts are not supported for settings
     */
    @Override
    public final Uri insert(Uri uri, ContentValues initialValues) {
        return null;
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    protected final int getPathSegmentCount(Uri uri) {
        List pathSegments = uri.getPathSegments();
        int size = pathSegments.size();
        // Settings.contentUri has the single segment "settings" and passes; a URI such as
        // .../settings/3 has two segments and throws.
        if(size != 1) {
            throw new IllegalArgumentException("invalid uri for settings");
        }
        return size;
    }
}
