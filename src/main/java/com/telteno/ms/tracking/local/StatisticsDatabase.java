/*
 * SQLite helper for the local statistics table. Each row is one recorded event, with a timestamp
 * in c1, an event code in c2 and up to three optional integers in c3 to c5, indexed by timestamp.
 * queryItems returns the rows within a closed time range, ordered by timestamp.
 */
package com.telteno.ms.tracking.local;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

class StatisticsDatabase extends SQLiteOpenHelper {
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "d151007";
	static final String TABLE1 = "t1";
	public static final String TABLE1_C_1 = "c1";
	public static final String TABLE1_C_2 = "c2";
	public static final String TABLE1_C_3 = "c3";
	public static final String TABLE1_C_4 = "c4";
	public static final String TABLE1_C_5 = "c5";
	/**
	 * c1 and c2 are NOT NULL; the value columns accept null, which StatisticsItem carries as null
	 * Integer fields.
	 */
	private static final String TABLE1_CREATE =
	        "CREATE TABLE IF NOT EXISTS " + TABLE1 + " (" +
	        TABLE1_C_1 + " INTEGER NOT NULL," +
	        TABLE1_C_2 + " INTEGER NOT NULL," +
	        TABLE1_C_3 + " INTEGER," +
	        TABLE1_C_4 + " INTEGER," +
	        TABLE1_C_5 + " INTEGER" +
	    ");";
	/**
	 * The index on c1 serves both the range query here and the age-based delete in
	 * StatisticsManager.
	 */
	private static final String DATABASE_INIT_INDEX1 =
		"CREATE INDEX IF NOT EXISTS timeStampIndex ON " + TABLE1 + "(" + TABLE1_C_1 + ")";

	public StatisticsDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		// IF NOT EXISTS makes both statements harmless if they run again.
		db.execSQL(TABLE1_CREATE);
		db.execSQL(DATABASE_INIT_INDEX1);
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
	}

	public final ArrayList<StatisticsItem> queryItems(
			final long fromTimestamp, final long toTimestamp) {	

		final ArrayList<StatisticsItem> items = new ArrayList<StatisticsItem>();
		final String[] selectionArgs = {  String.valueOf(fromTimestamp), 
										  String.valueOf(toTimestamp) };
		Cursor cursor = null;
		try {
			final SQLiteDatabase db = getReadableDatabase();
			// Both bounds are inclusive.
			final String where = TABLE1_C_1 + ">=? AND " + TABLE1_C_1 + "<=?";
			// Execute a special query against the table.
			cursor = db.query(TABLE1, null, where, selectionArgs, null, null, TABLE1_C_1);

			// Now iterate over the data returned by the query and load it into our collection.
			final int timestamp = cursor.getColumnIndex(TABLE1_C_1);
			final int type = cursor.getColumnIndex(TABLE1_C_2);
			final int value1 = cursor.getColumnIndex(TABLE1_C_3);
			final int value2 = cursor.getColumnIndex(TABLE1_C_4);
			final int value3 = cursor.getColumnIndex(TABLE1_C_5);

			if (cursor.moveToFirst()) {
			    do {				    	
			    	// Android's SQLite cursor returns 0 from getInt for a NULL column, so values
			    	// stored as null come back as 0, not null.
			    	final StatisticsItem item = 
			    			new StatisticsItem(cursor.getLong(timestamp), 
			    							   cursor.getInt(type),
			    							   cursor.getInt(value1),
			    							   cursor.getInt(value2),
			    							   cursor.getInt(value3));

					items.add(item);
			    } while (cursor.moveToNext());
			}
		} catch(SQLException e) {
			// Return the items read so far
		} finally {
			// Closed on success and on failure, including when the query itself threw.
			if (cursor != null) {
		    	cursor.close();
			}
		}
		return items;
	}
}
