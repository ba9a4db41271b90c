package com.telteno.ms.settings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

final class InfoXmlDatabaseUpgradeManager {
	
	public static void upgradeDatabase(final Context context, final SQLiteDatabase db, int oldVersion){
		if (oldVersion >= 2 && oldVersion < 3) {
			// Upgrade from 2 --> 3
			final Map<String, Integer> keyMap = new HashMap<String, Integer>(InfoXmlData.InfoXmlKey.count);
			new InfoXmlData();
			for (int i=0; i < InfoXmlData.InfoXmlKey.count; i++) {
				final int key = InfoXmlData.getKeyAt(i);
				keyMap.put(hashKey(InfoXmlData.getKeyName(key)), key);
			}

			final InfoXmlScrambler scrambler = new InfoXmlScrambler(context, true);
			
			Cursor c = null;
            try {
            	c = db.query("infoxml", null, null, null, null, null, null);
    
            	if (c != null && c.moveToFirst()) {
        			final String[] whereArgs = new String[1];
        			final int keyIndex = c.getColumnIndex("info_xml_keys");
        			final int valueIndex = c.getColumnIndex("info_xml_values");
        			final ContentValues cv = new ContentValues();
        			do {
        				final String key = c.getString(keyIndex);
                        // -1 marks a row whose hashed key does not match any current setting name.
                        int realKey = -1;
                        if (keyMap.containsKey(key)) {
                            realKey = keyMap.get(key);
                        }
                        // The original hashed key string selects the row for the delete or update
                        // below.
                        whereArgs[0] = c.getString(keyIndex);
            			
            			// Remove encryption
            			final String value = scrambler.unscramble(c.getString(valueIndex));
            			if (realKey == -1) {
            				// Not in the new list of keys, delete
            				db.delete("infoxml", "info_xml_keys" + "=?", whereArgs);
            			} else {
                			// Change key and encrypt data
                			final String encryptedValue = scrambler.scramble(value);
                			
                			cv.clear();
                			// The integer key replaces the hashed string, so later lookups use
                			// InfoXmlKey values directly.
                			cv.put("info_xml_keys", realKey);
                			cv.put("info_xml_values", encryptedValue);
                			
                			db.update("infoxml", cv, "info_xml_keys" + "=?", whereArgs);
                			c.getString(keyIndex);
            			}
            		} while (c.moveToNext());
            	}            	
            } finally {
            	if (c != null) {
            		c.close();
            	}
            	
            }
		}		
	}

	/**
	 * Builds Base64 (no line wrap) of the SHA-1 digest of "InfoXml|" plus the name. getBytes uses
	 * the platform default charset. If SHA-1 is missing, the plain name is returned, and it will
	 * then only match rows stored under their plain name.
	 */
	private static String hashKey(final String key) {
        String finalKey = null;
        try {
            final MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
            messageDigest.update(("InfoXml" + '|' + key).getBytes());
            finalKey = Base64.encodeToString(messageDigest.digest(), Base64.NO_WRAP);
        } catch (final NoSuchAlgorithmException e) {
            e.getMessage();
            // Fall back to the plain key
            finalKey = key;
        }
        return finalKey;
	}		
}
