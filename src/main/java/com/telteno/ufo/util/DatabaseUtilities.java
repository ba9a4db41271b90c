package com.telteno.ufo.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.HashMap;
import java.util.HashSet;


/*
 * All static methods related to interfacing with the SQLite database.
 */
public final class DatabaseUtilities
{
    /*
     * Copies rows from a source table to a target table.
     * Column names are matched using the passed map ("source column" -> "target column").
     * Entries in target columns in the set "encryptedColumns" are obfuscated with given obfuscator.
     * Entries in all other columns are simply copied.
     */
    public static void copyTable(SQLiteDatabase sqlite, String fromTable, String toTable, HashMap columnMap, StringObfuscator obs, HashSet encryptedColumns)
    {
        Cursor cursor = null;

        try {
            cursor = sqlite.query(fromTable, null, null, null, null, null, null);
            if(cursor != null && cursor.moveToFirst()) {
                int columns = cursor.getColumnCount();

                do {
                    ContentValues contentValues = new ContentValues();

                    for (int column = 0; column < columns; column++) {
                        boolean encrypt = false;
                        String columnName = cursor.getColumnName(column);//get source column name

                        // Map (name match) source column names to target table names
                        String fakeColumnName = (String)columnMap.get(columnName);
                        if(fakeColumnName != null) {
                            // Every value is read as a string, so numeric columns arrive in the
                            // target as their text form.
                            String value = cursor.getString(column);

                            // The encryption check uses the target column name, not the source
                            // name.
                            if(obs != null && encryptedColumns != null && encryptedColumns.contains(fakeColumnName)) {
                                encrypt = true;
                            }
                            if(encrypt) {
                                value = obs.encrypt(value);
                            }

                            contentValues.put(fakeColumnName, value);
                        }
                    }

                    // Finally, store the columns to the target table
                    if(contentValues.size() > 0) {
                        long ret = sqlite.insert(toTable, null, contentValues);
                        // Rows inserted before a failure stay unless the caller wraps the copy in
                        // a transaction.
                        if(ret == -1) {
                            // insert failed, abort!
                            throw new SQLiteException("insert failed");
                        }
                    }
                }
                while(cursor.moveToNext());
            }
        }
        finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    // Drops given table from the database if the table exists
    public static void dropTable(SQLiteDatabase sqlite, String table)
    {
        // The table name is concatenated into the SQL, so it must be a known identifier.
        String sql = "DROP TABLE IF EXISTS " + table;
        sqlite.execSQL(sql);
    }

    /*
     * Auxiliary SQL query argument obfuscation method.
     * Scans the selection string for "column=?" items and returns a copy of the selection arguments
     * in which the arguments of encrypted columns are obfuscated using given obfuscator.
     */
    public static String[] obfuscateQueryArgs(StringObfuscator obs, HashSet encryptedColumns, String selection, String[] selectionArgs)
    {
        int argIx = 0;

        // (?i) applies to the whole pattern, so both AND and OR match in any case.
        String[] items = selection.split("(?i) AND | OR ");
        for(Object name : encryptedColumns) {
        }

        // The caller's array is left unchanged; only the copy is modified.
        String[] newSelectionArgs = selectionArgs.clone();
        for(String x : items) {
            // Spaces are removed and text is lowercased, so encryptedColumns must hold lowercase
            // names.
            String y = x.replaceAll(" ", "").toLowerCase();
            // Example: "name = ? AND age=?" with {"name"} encrypts args[0] and copies args[1].
            if(y.endsWith("=?")) {
                String fieldName = y.substring(0, y.length() - 2).toLowerCase();
                if(fieldName != null && encryptedColumns.contains(fieldName)) {
                    if(argIx < newSelectionArgs.length) {
                        newSelectionArgs[argIx] = obs.encrypt(newSelectionArgs[argIx]);
                    }
                }
                argIx++;
            }
            else {
                argIx += y.length() - y.replace("?", "").length();
            }
        }
        return newSelectionArgs;
    }
}
