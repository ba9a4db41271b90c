/*
 * Opens the anti-spam SQLite database at schema version 4. Both first-time creation and version
 * changes go to AntiSpamDatabaseUpgradeManager, along with the context this helper was built with,
 * so that manager can read its defaults from resources.
 */
package com.telteno.antispam;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class AntiSpamDatabaseHelper extends SQLiteOpenHelper
{
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade with the stored and new versions,
     * and the manager then runs one switch case per step.
     */
    private final static int DATABASE_VERSION = 4;
    private final static String DATABASE_NAME = "AntiSpam.db";

    private final Context appContext;

    public AntiSpamDatabaseHelper(Context ctx)
    {
        this(ctx, DATABASE_NAME);
    }

    private AntiSpamDatabaseHelper(Context ctx, String databaseName)
    {
        super(ctx, databaseName, null, DATABASE_VERSION);
        this.appContext = ctx;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // A new database gets the current column layout directly, with the default settings row,
        // so no upgrade step runs.
        AntiSpamDatabaseUpgradeManager.createTables(this.appContext, db, true);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        AntiSpamDatabaseUpgradeManager.upgradeDatabase(this.appContext, db, oldVersion, newVersion);
    }
}
