/*
 * Records which table/column pairs are marked not editable, as rows of the not_editable_columns
 * table, and a pair with no row counts as editable. checkTable makes sure that table exists with
 * the expected columns and calls createTable when it does not. setColumnEditable and
 * isColumnEditable then read and change rows through the SQLiteOpenHelper, each inside a block
 * synchronized on the shared lock. setColumnEditable calls isColumnEditable while already holding
 * that lock, which works because Java monitors are reentrant. With a null helper, reads report not
 * editable and writes change nothing.
 */
package com.telteno.common;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class SettingItemHelper {

	/**
	 * Monitor for every read and write here; the constructor rejects null because synchronizing on
	 * null would throw.
	 */
	private final EditableSettingsDB lock;
	SQLiteOpenHelper dbHelper;

	public SettingItemHelper(SQLiteOpenHelper helper, EditableSettingsDB lock) {
		if (lock == null) {
			throw new NullPointerException("Lock object cannot be null");
		}
		this.dbHelper = helper;
		this.lock = lock;
	}

	public final void createTable(SQLiteDatabase database) {
		if (dbHelper == null)
			return;

		database.beginTransaction();
		try {
			database.execSQL("CREATE TABLE IF NOT EXISTS not_editable_columns (table_name TEXT,column_name TEXT)");
			database.setTransactionSuccessful();

		} catch (SQLiteException e) {
		} finally {
			database.endTransaction();
		}
	}

	public final void checkTable(SQLiteDatabase database) {
		boolean tableExists = false;

		// A null cursor leaves tableExists false, so the table is created below.
		Cursor cursor = database.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = 'not_editable_columns'", null);

		if (cursor != null) {
			if (cursor.getCount() > 0) {
				tableExists = true;
			}

			cursor.close();

			boolean tableNotValid = false;
			if (tableExists) {
				// "limit 0" returns no rows but still exposes the column names, so a table lacking
				// table_name is dropped and rebuilt empty.
				Cursor columns = database.rawQuery("select * from not_editable_columns limit 0", null);
				tableNotValid = columns.getColumnIndex("table_name") == -1;
				columns.close();
			}

			if (tableNotValid) {
				DatabaseUtilities.dropTable(database, "not_editable_columns");
				tableExists = false;
			}
		}

		if (!tableExists) {
			createTable(database);
		}
	}

	/**
	 * Updates the setting item to be editable or not.
	 * 
	 * @param tableName
	 *            name of the table
	 * @param columnName
	 *            name of the column
	 * @param editable
	 *            new property for the setting item - true to be editable
	 *            otherwise not
	 */
	public final boolean setColumnEditable(String tableName, String columnName, boolean editable) {
		boolean isModified = false;

		if (dbHelper == null)
			return isModified;

		synchronized (lock) {
			try {
				// Editable means no row; the delete counts as a change only when exactly one row
				// went away, so removing two duplicate rows still returns false.
				if (editable) {
					int rowsaffected = dbHelper.getWritableDatabase().delete("not_editable_columns",
							"table_name=? AND column_name=?",
							new String[] { tableName, columnName });
					isModified = (rowsaffected == 1);
				} else if (isColumnEditable(tableName, columnName)) {

					// The insert runs only when no row exists yet, so marking a pair not editable
					// twice adds no duplicate and returns false the second time.
					ContentValues values = new ContentValues();
					values.put("table_name", tableName);
					values.put("column_name", columnName);

					long rowid = dbHelper.getWritableDatabase().insertOrThrow("not_editable_columns", null, values);
					isModified = (rowid != -1);
				}
			} catch (SQLException ex) {
			}
		}

		return isModified;
	}

	/**
	 * Checks if the item is editable.
	 * 
	 * @param tableName
	 *            name of the table
	 * @param columnName
	 *            name of the column
	 * @return true if the setting item is editable, false otherwise
	 */
	public final boolean isColumnEditable(String tableName, String columnName) {
		if (dbHelper == null) {
			return false;
		}

		synchronized (lock) {
			Cursor cursor = null;
			boolean editable = true;
			try {
				cursor = dbHelper.getReadableDatabase().query("not_editable_columns", null, 
						"table_name=? AND column_name=?",
						new String[] { tableName, columnName },
						null, null, null);

				// moveToFirst is true when any row matches, which marks the pair not editable; if
				// the query throws, editable keeps its default of true.
				editable = !cursor.moveToFirst();

			} catch (SQLException e) {
			} finally {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}
			return editable;
		}
	}
}
