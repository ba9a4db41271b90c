/*
 * Backs StorageApi with a private SharedPreferences file. Both methods lock the instance, and
 * putString uses apply, which updates the in-memory values at once and writes to disk in the
 * background.
 */
package com.telteno.upstream;

import android.content.Context;
import android.content.SharedPreferences;

public class AndroidStorageApi implements StorageApi {
    private final SharedPreferences preferences;

    public AndroidStorageApi(Context context) {
        preferences = context.getSharedPreferences("com.telteno.ups", Context.MODE_PRIVATE);
    }

    @Override
    public final synchronized String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    @Override
    public final synchronized void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
