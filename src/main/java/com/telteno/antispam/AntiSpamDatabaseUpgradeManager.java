/*
 * Builds and migrates the anti-spam schema. createTables makes the current layout, whose columns
 * are named c0 to c4. On a downgrade, upgradeDatabase drops everything and rebuilds it; on an
 * upgrade, it replays one numbered step per version. The static default flags are shared by both
 * paths, and two of them are reloaded from boolean resources before use. Step 4 renames the old
 * tables and recreates them empty. It then copies their rows through DatabaseUtilities with a
 * column-name mapping and a DataEncryptor, and drops the renamed copies, so it relies on the
 * columns created by steps 1 to 3.
 */
package com.telteno.antispam;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.telteno.common.DatabaseUtilities;
import com.telteno.ms.cryptography.DataEncryptor;

import java.util.HashMap;

final class AntiSpamDatabaseUpgradeManager
{
    /**
     * Each read of this flag and the next in this class follows a reload from resources, so these
     * initial false values are not what gets stored.
     */
    private static boolean antiSpamEnabledDefault = false;
    private static boolean blockUnknownNumbersDefault = false;
    /**
     * This flag and the next are never reassigned, so every settings row created here, and every
     * row upgraded here, marks anti-spam and the blocklist as editable.
     */
    private static boolean antiSpamEditableDefault = true;
    private static boolean blocklistEditableDefault = true;

    /**
     * Equal versions do nothing. An upgrade from 1 to 4 runs cases 2, 3 and 4 in that order.
     */
    public static void upgradeDatabase(Context context, SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // There is no reverse step for a downgrade: all four tables are dropped and recreated with
        // default settings, so log and blocklist entries are lost.
        if (newVersion < oldVersion)
        {
            // Downgrade - we just drop all tables and recreate them
            String sql = "DROP TABLE IF EXISTS " + "settings";
            db.execSQL(sql);
            sql = "DROP TABLE IF EXISTS " + "black_list_settings";
            db.execSQL(sql);
            sql = "DROP TABLE IF EXISTS " + "call_log";
            db.execSQL(sql);
            sql = "DROP TABLE IF EXISTS " + "sms_log";
            db.execSQL(sql);
            createTables(context, db, true);
        }
        else if (newVersion > oldVersion)
        {
            // Reloaded before the loop so that cases 1 and 2 write the values configured in
            // resources.
            Resources res = context.getResources();
            antiSpamEnabledDefault = res.getBoolean(R.bool.block_calls_enabled_default);
            blockUnknownNumbersDefault = res.getBoolean(R.bool.block_unknown_numbers_default);

            // version is the schema the database has now, and version + 1 picks the step that
            // moves it forward by one; for example, old 2 and new 4 run case 3 and then case 4.
            for (int version = oldVersion; version < newVersion; version += 1)
            {
                switch (version + 1)
                {
                case 1:
                {
                    // Step 1 creates the original layout with readable column names, which the
                    // mappings in step 4 read from.
                    String sql = "CREATE TABLE IF NOT EXISTS call_log ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "phone_number TEXT NOT NULL,"
                    + "label_name TEXT,"
                    + "date INTEGER NOT NULL,"
                    + "type INTEGER NOT NULL);";
                    db.execSQL(sql);

                    sql = "CREATE TABLE IF NOT EXISTS sms_log ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "phone_number TEXT NOT NULL,"
                    + "label_name TEXT,"
                    + "date INTEGER NOT NULL);";
                    db.execSQL(sql);

                    sql = "CREATE TABLE IF NOT EXISTS black_list_settings ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "blocked_phone_number TEXT UNIQUE NOT NULL,"
                    + "label_name TEXT,"
                    + "is_incoming_call_blocked INTEGER NOT NULL DEFAULT 1,"
                    + "is_outgoing_call_blocked INTEGER NOT NULL DEFAULT 1,"
                    + "is_incoming_sms_blocked INTEGER NOT NULL DEFAULT 1"
                    + ");";
                    db.execSQL(sql);

                    sql = "CREATE TABLE IF NOT EXISTS settings ("
                    + "row_id INTEGER PRIMARY KEY,"
                    + "anti_spam_enabled INTEGER NOT NULL);";
                    db.execSQL(sql);

                    ContentValues values = new ContentValues();

                    // SQLite doesn't support boolean data types,
                    // so integer 1 means true and 0 means false
                    values.put("row_id", 1);
                    values.put("anti_spam_enabled",
                    antiSpamEnabledDefault ? 1 : 0);

                    // insert reports failure as -1; throwing keeps SQLiteOpenHelper from
                    // committing the upgrade transaction, so the stored version does not advance.
                    long id = db.insert("settings", null, values);
                    if (id == -1)
                    throw new SQLiteException();
                }
                break;
            
                case 2:
                {
                    // The existing settings row takes the column DEFAULT, which is
                    // blockUnknownNumbersDefault spliced into the SQL as the literal 1 or 0.
                    AntiSpamDatabaseUpgradeManager.addColumn(db, "settings",
                    "block_unknown_numbers", "INTEGER NOT NULL DEFAULT " +
                    (blockUnknownNumbersDefault ? "1" : "0"));
                }
                break;
            
                case 3:
                {
                    // Both flags are true, so both new columns default to 1, and the existing
                    // settings row receives that value.
                    AntiSpamDatabaseUpgradeManager.addColumn(db, "settings",
                    "anti_spam_editable", "INTEGER NOT NULL DEFAULT " +
                    (antiSpamEditableDefault ? "1" : "0"));
                
                    AntiSpamDatabaseUpgradeManager.addColumn(db, "settings",
                    "blocklist_editable", "INTEGER NOT NULL DEFAULT " +
                    (blocklistEditableDefault ? "1" : "0"));
                }
                break;
            
                case 4:
                {
                    // We'll rename old tables, create new ones, and then copy
                    // the data the tables, while encrypting it on the fly.
                    final String aliasSuffix = "_backup";

                    // Renaming keeps the rows while freeing each table name; otherwise the IF NOT
                    // EXISTS in createTables would leave the old tables in place.
                    String oldName = "settings";
                    String sql = "ALTER TABLE " + oldName + " RENAME TO " + oldName + aliasSuffix;
                    db.execSQL(sql);

                    oldName = "call_log";
                    sql = "ALTER TABLE " + oldName + " RENAME TO " + oldName + aliasSuffix;
                    db.execSQL(sql);

                    oldName = "sms_log";
                    sql = "ALTER TABLE " + oldName + " RENAME TO " + oldName + aliasSuffix;
                    db.execSQL(sql);

                    oldName = "black_list_settings";
                    sql = "ALTER TABLE " + oldName + " RENAME TO " + oldName + aliasSuffix;
                    db.execSQL(sql);

                    // Create the tables again
                    createTables(context, db, false);

                    // Create the encryptor.
                    DataEncryptor encryptor = new DataEncryptor(context);
                    // Each old column name maps to its new c-column, and these pairs must match
                    // createTables; for example, call_log's phone_number goes to c0 and type to
                    // c3. The map is cleared and refilled for each table.
                    HashMap<String, String> mapping = new HashMap<String, String>();
                    mapping.put("label_name", "c1");
                    mapping.put("phone_number", "c0");
                    mapping.put("date", "c2");
                    mapping.put("type", "c3");
                
                    // Copy the call log entries, encrypting the data
                    DatabaseUtilities.copyTableDecrypted(db, "call_log" + aliasSuffix,
                            "call_log", mapping, encryptor, CallSmsLog.Call.requiredColumns);
                    // Each backup is dropped only after its copy call has returned.
                    DatabaseUtilities.dropTable(db, "call_log" + aliasSuffix);
                
                    mapping.clear();
                    mapping.put("label_name", "c1");
                    mapping.put("phone_number", "c0");
                    mapping.put("date", "c2");
                
                    // Copy the SMS log entries, encrypting the data
                    DatabaseUtilities.copyTableDecrypted(db, "sms_log" + aliasSuffix,
                            "sms_log", mapping, encryptor, CallSmsLog.Sms.requiredColumns);
                    DatabaseUtilities.dropTable(db, "sms_log" + aliasSuffix);
                
                    mapping.clear();
                    // The blocklist flags land in fixed positions: incoming call c2, outgoing call
                    // c3, incoming SMS c4. The SMS handler's "c4= 1" filter depends on the
                    // incoming SMS position.
                    mapping.put("blocked_phone_number", "c0");
                    mapping.put("label_name", "c1");
                    mapping.put("is_incoming_call_blocked", "c2");
                    mapping.put("is_outgoing_call_blocked", "c3");
                    mapping.put("is_incoming_sms_blocked", "c4");
                
                    // Copy the blacklist entries, encrypting the data
                    DatabaseUtilities.copyTableDecrypted(db, "black_list_settings" + aliasSuffix,
                            "black_list_settings", mapping, encryptor, Blacklist.Contacts.requiredColumns);
                    DatabaseUtilities.dropTable(db, "black_list_settings" + aliasSuffix);

                    mapping.clear();
                    // The settings columns get the same positions createTables uses for its
                    // default row: c0 enabled, c1 unknown numbers, c2 anti-spam editable, c3
                    // blocklist editable.
                    mapping.put("anti_spam_editable", "c2");
                    mapping.put("anti_spam_enabled", "c0");
                    mapping.put("block_unknown_numbers", "c1");
                    mapping.put("blocklist_editable", "c3");
                
                    // Copy the settings entries, encrypting the data
                    DatabaseUtilities.copyTableDecrypted(db, "settings" + aliasSuffix,
                            "settings", mapping, encryptor, Settings.keys);
                    DatabaseUtilities.dropTable(db, "settings" + aliasSuffix);
                }
                break;
                }
            }
        }
    }
    
    /**
     * Tables that already exist are left alone because of IF NOT EXISTS. With insertDefaultValues
     * set, this also writes the single settings row with row_id 1. Step 4 passes false because the
     * copied settings row takes that place.
     */
    public static void createTables(Context context, SQLiteDatabase db, boolean insertDefaultValues)
    {
        String sql = "CREATE TABLE IF NOT EXISTS call_log ("
        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
        + "c0 TEXT NOT NULL,"
        + "c1 TEXT,"
        + "c2 INTEGER NOT NULL,"
        + "c3 INTEGER NOT NULL);";
        db.execSQL(sql);

        sql = "CREATE TABLE IF NOT EXISTS sms_log ("
        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
        + "c0 TEXT NOT NULL,"
        + "c1 TEXT,"
        + "c2 INTEGER NOT NULL);";
        db.execSQL(sql);

        sql = "CREATE TABLE IF NOT EXISTS black_list_settings ("
        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
        + "c0 TEXT UNIQUE NOT NULL,"
        + "c1 TEXT,"
        + "c2 INTEGER NOT NULL DEFAULT 1,"
        + "c3 INTEGER NOT NULL DEFAULT 1,"
        + "c4 INTEGER NOT NULL DEFAULT 1"
        + ");";
        db.execSQL(sql);

        sql = "CREATE TABLE IF NOT EXISTS settings ("
        + "row_id INTEGER PRIMARY KEY,"
        + "c0 INTEGER NOT NULL,"
        + "c1 INTEGER NOT NULL,"
        + "c2 INTEGER NOT NULL,"
        + "c3 INTEGER NOT NULL);";
        db.execSQL(sql);

        if (insertDefaultValues)
        {
            // Reloaded here too, because onCreate and the downgrade path reach this method without
            // going through the upgrade branch.
            Resources res = context.getResources();
            antiSpamEnabledDefault = res.getBoolean(R.bool.block_calls_enabled_default);
            blockUnknownNumbersDefault = res.getBoolean(R.bool.block_unknown_numbers_default);

            ContentValues values = new ContentValues();

            // SQLite doesn't support boolean data types, so integer 1
            // means true and 0 means false
            values.put("row_id", 1);
            values.put(String.valueOf("c0"), antiSpamEnabledDefault ? 1 : 0);
            values.put(String.valueOf("c1"), blockUnknownNumbersDefault ? 1 : 0);
            values.put(String.valueOf("c2"), antiSpamEditableDefault ? 1 : 0);
            values.put(String.valueOf("c3"), blocklistEditableDefault ? 1 : 0);

            // If row 1 already exists, insert fails with -1, and that becomes an SQLiteException.
            long id = db.insert("settings", null, values);
            if (id == -1)
            throw new SQLiteException();
        }
    }

    /**
     * definition is raw SQL, for example "INTEGER NOT NULL DEFAULT 0". SQLite needs a non-null
     * default when a NOT NULL column is added to a table that has rows.
     */
    private static void addColumn(SQLiteDatabase db, String table, String column, String definition)
    {
        String sql = "ALTER TABLE " + table + " ADD COLUMN " + column + " " + definition;
        db.execSQL(sql);
    }
}
