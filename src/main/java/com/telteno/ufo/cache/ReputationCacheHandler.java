/*
 * Caches file reputation verdicts in SQLite as a single instance per process. Table t1 holds
 * per-hash entries with an expiry, a score, a source and two encrypted text fields, and table t2
 * holds per-hash scores with an expiry. Callers get the instance and call open() to obtain the
 * writable database and check that stored text still decrypts; after that they use store, findItem
 * and getCachedScore. Expired rows are removed lazily on lookup. In t1 they are also removed in
 * bulk when a new hash arrives while the table is at its limit.
 */
package com.telteno.ufo.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.BaseColumns;
import android.provider.Settings;

import com.telteno.ufo.util.DatabaseUtilities;
import com.telteno.ufo.util.StringObfuscator;

import java.util.HashMap;
import java.util.HashSet;

public final class ReputationCacheHandler extends SQLiteOpenHelper {

    private ReputationCacheHandler(Context context) {
        super(context, "ORSP_CACHE", null, 6);
        // The helper is built from the device's ANDROID_ID and the package name, and every encrypt
        // and decrypt of columns c5 and c7 goes through it.
        obfuscator = new StringObfuscator(Settings.Secure.getString(context.getContentResolver(),
            Settings.Secure.ANDROID_ID), context.getPackageName());
    }

    private StringObfuscator obfuscator;

    private static volatile ReputationCacheHandler instance;

    /**
     * Synchronized lazy creation, so the Context is used only on the first call; cacheLimit is
     * reset to 10000 on every call.
     */
    public static synchronized ReputationCacheHandler getInstance(Context context) {
        cacheLimit = 10000;
        if (instance == null) {
            instance = new ReputationCacheHandler(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase sqlitedatabase) {
        // t1 columns as used below: c2 is the hash, c3 the expiry in epoch milliseconds, c4 the
        // reputation score, c5 the encrypted infection name, c6 the source and c7 the encrypted
        // details. Because c2 is unique ON CONFLICT REPLACE, storing the same hash again replaces
        // the old row.
        String sqlCreate =
            "CREATE TABLE IF NOT EXISTS t1(c1 INTEGER PRIMARY KEY AUTOINCREMENT, c2 TEXT not null unique ON CONFLICT REPLACE,c3 INTEGER not null,c4 INTEGER not null,c5 TEXT,c6 INTEGER, c7 TEXT)";
        sqlitedatabase.execSQL(sqlCreate);

        // t2 maps hash c2 to score c4 with expiry c3; this class only reads rows from it and
        // deletes expired ones.
        sqlCreate =
            "CREATE TABLE IF NOT EXISTS t2 (c1 INTEGER PRIMARY KEY AUTOINCREMENT, c2 TEXT not null unique ON CONFLICT REPLACE,c3 INTEGER not null,c4 INTEGER not null )";
        sqlitedatabase.execSQL(sqlCreate);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Versions up to 3 get t1 and t2 from onCreate. Rows from ORSP_RESULT are then copied in
        // under the mapped column names, with c5 encrypted as listed in encryptedKeys, before the
        // old table is dropped.
        if (oldVersion <= 3) {
            onCreate(db);
            HashMap<String, String> columns = new HashMap<>();
            columns.put(BaseColumns._ID, "c1");
            columns.put("sha", "c2");
            columns.put("expires", "c3");
            columns.put("fso_r", "c4");
            columns.put("infname", "c5");
            columns.put("source", "c6");
            HashSet<String> encryptedKeys = new HashSet<>();
            encryptedKeys.add("c5");
            DatabaseUtilities.copyTable(db, "ORSP_RESULT", "t1",
                columns, obfuscator, encryptedKeys);
            DatabaseUtilities.dropTable(db, "ORSP_RESULT");
        }
        // Only version 4 needs c7 added here; lower versions already get c7 from the CREATE in
        // onCreate.
        if (oldVersion == 4) {
            db.execSQL("ALTER TABLE t1 ADD COLUMN c7 TEXT");
        }
        // IF NOT EXISTS makes this a no-op for versions that already got t2 from onCreate above.
        if (oldVersion <= 5) {
            String sql = "CREATE TABLE IF NOT EXISTS t2 (c1 INTEGER PRIMARY KEY AUTOINCREMENT, c2 TEXT not null unique ON CONFLICT REPLACE,c3 INTEGER not null,c4 INTEGER not null )";
            db.execSQL(sql);
        }
    }

    /**
     * Must run before store, findItem or getCachedScore, which use the database field directly. If
     * decrypting any stored c5 or c7 value throws, t1 is dropped and recreated empty, so every
     * cached entry is lost rather than failing on each read.
     */
    public synchronized void open() {
        if (database == null) {
            database = getWritableDatabase();
            boolean verified = verifyStoredData();
            if (!verified) {
                DatabaseUtilities.dropTable(database, TABLE_T1);
                String sqlCreate =
                    "CREATE TABLE IF NOT EXISTS t1(c1 INTEGER PRIMARY KEY AUTOINCREMENT, c2 TEXT not null unique ON CONFLICT REPLACE,c3 INTEGER not null,c4 INTEGER not null,c5 TEXT,c6 INTEGER, c7 TEXT)";
                database.execSQL(sqlCreate);
            }
        }
    }

    /**
     * Adds or replaces the t1 entry for item.hash. Trimming is considered only when findItem
     * reports the hash absent, which includes an expired row that findItem deletes. A replace
     * leaves the row count unchanged.
     */
    public void store(ReputationCacheItem item) {
        boolean shouldTrim = false;

        // check if duplicate
        ReputationCacheItem itemInCache = findItem(item.hash);

        int count;

        // trim only when a new entry is added to a full cache
        if (itemInCache == null) {
            // count items in the cache
            count = (int) DatabaseUtils.queryNumEntries(database, TABLE_T1);
            shouldTrim = (count >= cacheLimit);
        }

        if (shouldTrim) {
            // The first pass removes every row whose expiry c3 is already past. SQL errors during
            // trimming are ignored, and the insert below still happens.
            try {
                // first remove expired entries
                String dropquery = "DELETE from " + TABLE_T1 + " WHERE " + COLUMN_3 + " < " + System.currentTimeMillis();
                database.execSQL(dropquery);
            } catch (SQLException sqle) {
            }

            // refresh counter after trimming
            count = (int) DatabaseUtils.queryNumEntries(database, TABLE_T1);

            shouldTrim = (count >= cacheLimit);

            // Example with the limit of 10000 and 10000 rows left after removing expired ones:
            // maxRemoved is 1000. With 10005 rows it becomes 1005.
            if (shouldTrim) {
                // Removing at least 10% of capacity
                int maxRemoved = cacheLimit / 10;

                // removing extra items beyond new entry
                if (count > cacheLimit) {
                    maxRemoved += count - cacheLimit;
                }

                try {
                    // The count is taken just before the deletes so that the number actually
                    // removed can be measured.
                    int totalCount = (int) DatabaseUtils.queryNumEntries(database, TABLE_T1);

                    // among the oldest entries, remove those with reputation above 101
                    String dropquery = "DELETE from " + TABLE_T1 + " WHERE " + COLUMN_4 + " > " + 101 + " AND " + COLUMN_1
                        + " IN (SELECT " + COLUMN_1 + " from " + TABLE_T1 + " ORDER BY " + COLUMN_3 + " ASC LIMIT " + maxRemoved + " )";

                    // Only rows scoring above 101 among the maxRemoved earliest-expiring rows go
                    // here, so fewer than maxRemoved may be removed.
                    database.execSQL(dropquery);

                    int totalRemaining = (int) DatabaseUtils.queryNumEntries(database, TABLE_T1);

                    // Example: maxRemoved is 1000 and 600 of those rows scored above 101.
                    // mustRemove is 1000 - 600 = 400, and the next delete drops the 400
                    // earliest-expiring rows regardless of score.
                    int mustRemove = maxRemoved - (totalCount - totalRemaining);
                    if (mustRemove > 0) {
                        // Trim the oldest items if this did not clear enough
                        dropquery = "DELETE from " + TABLE_T1 + " WHERE " + COLUMN_1 + " IN (SELECT " + COLUMN_1 + " from "
                            + TABLE_T1 + " ORDER BY " + COLUMN_3 + " ASC LIMIT " + mustRemove + " )";
                        database.execSQL(dropquery);
                    }
                } catch (SQLException sqle) {
                }

                count = (int) DatabaseUtils.queryNumEntries(database, TABLE_T1);
            }
        }

        ContentValues values = new ContentValues();
        values.put(COLUMN_2, item.hash);
        values.put(COLUMN_3, item.expires);
        values.put(COLUMN_4, item.reputation);
        // Store infection names obfuscated
        values.put(COLUMN_5, obfuscator.encrypt(item.infName));
        values.put(COLUMN_6, item.source);
        // Store details obfuscated
        values.put(COLUMN_7, obfuscator.encrypt(item.details));
        // Through the unique constraint on c2, inserting an existing hash replaces its row.
        database.insert(TABLE_T1, null, values);
    }

    public ReputationCacheItem findItem(String hash) {
        // exception possible if called before open.
        ReputationCacheItem item = null;
        // c2 is unique, so at most one row matches; ALL_COLUMNS leaves out c1.
        Cursor cur = database.query(TABLE_T1, ALL_COLUMNS, COLUMN_2 + "= ?", new String[]{hash}, null, null, null, null);
        if (cur != null) {
            cur.moveToFirst();
            if (cur.getCount() > 0) {
                long expires = cur.getLong(cur.getColumnIndex(COLUMN_3));
                // Returns null when the hash is absent or expired. An expired row is deleted here,
                // so later lookups and store treat it as absent.
                if (expires > System.currentTimeMillis()) {
                    item = ReputationCacheItem.fromRecord(hash, expires, cur.getInt(cur.getColumnIndex(COLUMN_4)),
                        obfuscator.decrypt(cur.getString(cur.getColumnIndex(COLUMN_5))),
                        cur.getInt(cur.getColumnIndex(COLUMN_6)),
                        obfuscator.decrypt(cur.getString(cur.getColumnIndex(COLUMN_7))));
                } else { // remove the expired entry
                    database.delete(TABLE_T1, COLUMN_2 + " = ?", new String[]{hash});
                }
            }
            cur.close();
        }
        return item;
    }

    /**
     * Returns 0 when the hash is absent or its expiry c3 has passed, and deletes the expired row,
     * so a stored score of 0 looks the same as a miss.
     */
    public int getCachedScore(String hash) {
        int score = 0;

        Cursor cur = database.query(TABLE_T2, new String[]{COLUMN_4, COLUMN_3}, COLUMN_2 + "= ?", new String[]{hash}, null, null, null,
            null);
        if (cur != null) {
            if (cur.moveToFirst()) {
                long expires = cur.getLong(cur.getColumnIndex(COLUMN_3));
                if (expires > System.currentTimeMillis()) {
                    score = cur.getInt(cur.getColumnIndex(COLUMN_4));
                } else {
                    database.delete(TABLE_T2, COLUMN_2 + " = ?", new String[]{hash});
                }
            }
            cur.close();
        }

        return score;
    }

    /**
     * Maximum number of t1 rows before store trims.
     */
    private static int cacheLimit;
    /**
     * Null until open() is called.
     */
    public SQLiteDatabase database;

    private static final String TABLE_T1 = "t1";
    private static final String TABLE_T2 = "t2";
    private static final String COLUMN_1 = "c1";
    private static final String COLUMN_2 = "c2";
    private static final String COLUMN_3 = "c3";
    private static final String COLUMN_4 = "c4";
    private static final String COLUMN_5 = "c5";
    private static final String COLUMN_6 = "c6";
    private static final String COLUMN_7 = "c7";
    /**
     * These are the columns findItem reads; c1 is left out because items carry no row id.
     */
    private static final String[] ALL_COLUMNS = {COLUMN_2, COLUMN_3, COLUMN_4, COLUMN_5, COLUMN_6,
        COLUMN_7};

    // Checks that the stored obfuscated columns can still be decrypted
    private boolean verifyStoredData() {
        SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
        sqlBuilder.setTables(TABLE_T1);

        boolean success = true;
        try {
            String[] columns = {COLUMN_5, COLUMN_7};
            // Runs a distinct query over c5 and c7 and decrypts each value only to see whether it
            // throws. Any exception, including one from the query itself, yields false.
            Cursor c = database.query(true, TABLE_T1, columns, null, null, null, null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        do {
                            obfuscator.decrypt(c.getString(c.getColumnIndex(COLUMN_5)));
                            obfuscator.decrypt(c.getString(c.getColumnIndex(COLUMN_7)));
                        } while (c.moveToNext());
                    }
                } finally {
                    c.close();
                }
            }
        } catch (Exception ex) {
            success = false;
        }

        return success;
    }
}
