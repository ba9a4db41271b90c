package com.telteno.ms.settings;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Map;

/**
 * The database of the stored licence answer ("infoxml") and the promotion messages
 * ("promotionmessaging"): each a table of key/value rows.
 */
class FsmsUpdateInformationDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "FsmsUpdateInformation.db";
    private static final int DATABASE_VERSION = 3;

    private final Context context;

    FsmsUpdateInformationDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS infoxml (info_xml_keys TEXT PRIMARY KEY, info_xml_values TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS promotionmessaging (promotion_messaging_keys TEXT PRIMARY KEY, promotion_messaging_values TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
        InfoXmlDatabaseUpgradeManager.upgradeDatabase(context, db, oldVersion);
    }

    /**
     * Replaces the table's rows with the given pairs in one transaction. Returns false and leaves
     * the table as it was when a write fails.
     */
    static boolean writeTable(SQLiteDatabase db, Map<String, String> table, String tableName,
                              String keysColumn, String valuesColumn) {
        boolean result = false;
        db.beginTransaction();
        try {
            db.delete(tableName, null, null);
            ContentValues values = new ContentValues();
            for (Map.Entry<String, String> entry : table.entrySet()) {
                values.clear();
                values.put(keysColumn, entry.getKey());
                values.put(valuesColumn, entry.getValue());
                if (db.insert(tableName, null, values) == -1)
                    return false;
            }
            db.setTransactionSuccessful();
            result = true;
        } catch (SQLException e) {
            result = false;
        } finally {
            db.endTransaction();
        }
        return result;
    }

    static boolean clearTable(SQLiteDatabase db, String tableName) {
        try {
            db.delete(tableName, null, null);
            return true;
        } catch (SQLException e) {
            return false;
        }
    }
}
