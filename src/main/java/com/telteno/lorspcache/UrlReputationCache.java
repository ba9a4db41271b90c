package com.telteno.lorspcache;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telteno.spapi.SpApiService;

/**
 * Process-wide holder of the reputation cache, so the process has a single database helper.
 */
public final class UrlReputationCache {
    private static volatile UrlReputationCache instance = null;
    public final UrlReputationCacheDatabase database;

    private UrlReputationCache(final SpApiService spApiService) {
        this.database = new UrlReputationCacheDatabase(spApiService);
    }

    /**
     * Synchronized so two concurrent first callers cannot create two helpers. Once the instance
     * exists, the service passed on later calls is ignored.
     */
    public synchronized static UrlReputationCache getInstance(final SpApiService spApiService) {
        if(instance == null) {
            instance = new UrlReputationCache(spApiService);
        }
        return instance;
    }

    /**
     * SQLite store where each c1 key maps to a reputation in c2 and an expiry in c3, as
     * getReputation reads them.
     */
    public static final class UrlReputationCacheDatabase  extends SQLiteOpenHelper {
        public static int maxEntries = 10000;

        public UrlReputationCacheDatabase(final SpApiService service) {
            super(service, "LORSP_CACHE", null, 1);
        }

        @Override
        public final void onCreate(SQLiteDatabase sqLiteDatabase) {
            // ON CONFLICT REPLACE on c1 makes inserting an existing key overwrite the old row
            // instead of failing.
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS t1(" +
                            "c1 TEXT PRIMARY KEY NOT NULL UNIQUE ON CONFLICT REPLACE," +
                            "c2 INTEGER NOT NULL," +
                            "c3 INTEGER NOT NULL)"
            );
            // Index on c3 serves the ORDER BY c3 used by evictOldest.
            sqLiteDatabase.execSQL("CREATE INDEX 'EXPIRES_INDEX' ON t1 ('c3')");
        }

        /**
         * Empty, since the helper is opened at version 1.
         */
        @Override
        public final void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i2) {
        }

        /**
         * Returns null when no row matches sha1 or when the query gives no cursor.
         */
        public final UrlReputationData getReputation(final String sha1) {
            UrlReputationData data = null;
            Cursor cursor = this.getReadableDatabase().query("t1",
                    null, "c1=?", new String[] {sha1}, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        int colIndex = cursor.getColumnIndex("c2");
                        int repuation = cursor.getInt(colIndex);
                        colIndex = cursor.getColumnIndex("c3");
                        long expiryDate = cursor.getLong(colIndex);

                        data = new UrlReputationData(sha1, repuation, expiryDate);
                    }
                } catch (Throwable e) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    throw e;
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            new StringBuilder("For sha1 ")
                    .append(sha1).append(" returning ").append(data);

            return data;
        }

        /**
         * Deletes up to howMany rows with the smallest c3. With evictUnexpired false, only rows
         * with c3 > 0 are candidates, and true removes that filter. howMany is concatenated into
         * the SQL, and SQL errors are swallowed.
         */
        public final void evictOldest(final int howMany, final boolean evictUnexpired) {
            long entries = DatabaseUtils.queryNumEntries(this.getReadableDatabase(), "t1");

            String selection = "WHERE c3>0";
            if(evictUnexpired) {
                selection = "";
            }

            try {
                String SQL = "DELETE from t1 WHERE c1 IN (SELECT c1 from t1 "
                        +selection+" ORDER BY c3 ASC LIMIT "+howMany+" )";
                SQLiteDatabase db = this.getWritableDatabase();
                db.execSQL(SQL);
            } catch(SQLException e) {
                e.getMessage();
            }
            
            entries = DatabaseUtils.queryNumEntries(this.getReadableDatabase(), "t1");
        }

    }
}
