/*
 * Singleton store for remote anti-theft command requests and the last known location, kept in a
 * SQLite database whose text columns pass through the application's DataEncryptor on write and on
 * read. Each request row is keyed by an autoincrement id in c0, which the rest of the package
 * calls its timestamp: insertRequest returns it, and listRequestIds, loadRequest and deleteRequest
 * take it. Every method except deleteRequest is synchronized on the instance, and most of them
 * swallow SQLException, so failures surface as -1, null or zero rows. After a delete succeeds, the
 * registered RequestDBListener is told outside the lock.
 */
package com.telteno.ms.antitheft;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import com.telteno.common.DatabaseUtilities;
import com.telteno.core.feature.Feature;
import com.telteno.ms.cryptography.DataEncryptor;
import com.telteno.ms.engine.MobileSecurityApplication;

import java.util.ArrayList;

final class RemoteATDatabase {
	
	/**
	 * Created lazily by getInstance and kept for the life of the process.
	 */
	private static RemoteATDatabase instance = null;
	
	/**
	 * Listener for deletes: RemoteATService sets itself here in onCreate and clears it in
	 * onDestroy, so it may be null.
	 */
	private RemoteATService service;
	private final RemoteATDBHelper dbHelper;
	private final DataEncryptor encryptor;
	
	/**
	 * Synchronized so that two first callers cannot build two helpers over the same database file.
	 */
	static synchronized RemoteATDatabase getInstance() {
		if (instance == null)
			instance = new RemoteATDatabase();
		return instance;
	}

	private RemoteATDatabase() {
		dbHelper = new RemoteATDBHelper(MobileSecurityApplication.getInstance());
		encryptor = ((MobileSecurityApplication)MobileSecurityApplication.getInstance()).dataEncryptor;
	}
	
	final synchronized void setService(RemoteATService service) {
		this.service = service;
	}
	
	/**
	 * Encrypts the admin id, reply address and reply body, then stores them with the plain command
	 * type in c1. The return value is the new row id, which is the c0 value, or -1 when the insert
	 * fails. For example, the first insert into an empty table returns 1.
	 */
	final synchronized long insertRequest(int commandType, String adminId, String replyAddress, String replyBody) {
    	long id = -1;
        ContentValues cv = new ContentValues();
        cv.put("c1", commandType);
        adminId = encryptor.encrypt(adminId);
        cv.put("c2", adminId);
        replyAddress = encryptor.encrypt(replyAddress);
        cv.put("c3", replyAddress);
        replyBody = encryptor.encrypt(replyBody);
        cv.put("c4", replyBody);
        try {
        	id = dbHelper.getWritableDatabase().insert("at_command_requests", null, cv);
        } catch (SQLException e) {}
        return id;
	}
	
	/**
	 * Returns null rather than an empty list when the table is empty or the query fails, so
	 * callers must check for null before iterating.
	 */
	final synchronized ArrayList<Long> listRequestIds() {
		ArrayList<Long> result = null;
		Cursor cursor = null;
		try {
	        cursor = dbHelper.getReadableDatabase().query("at_command_requests", new String[] {"c0"}, null, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				result = new ArrayList<Long>();
				while (!cursor.isAfterLast()) {
					result.add(cursor.getLong(0));
					cursor.moveToNext();
				}
			}
		} catch (SQLException e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}
	
	/**
	 * The timestamp is the c0 row id. The returned request gets the decrypted columns, and lockKey
	 * is passed through unchanged because it is never stored. The result is null when no row
	 * matches or the query fails.
	 */
	final synchronized ATCommandRequest loadRequest(long timestamp, String lockKey) {
		ATCommandRequest result = null;
		Cursor cursor = null;
		try {
	        cursor = dbHelper.getReadableDatabase().query(
	        		"at_command_requests", null, "c0=?", new String[] {Long.toString(timestamp)}, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int commandType = cursor.getInt(cursor.getColumnIndex("c1"));
				String adminId = cursor.getString(cursor.getColumnIndex("c2"));
				adminId = encryptor.decrypt(adminId);
				String replyAddress = cursor.getString(cursor.getColumnIndex("c3"));
				replyAddress = encryptor.decrypt(replyAddress);
				String replyBody = cursor.getString(cursor.getColumnIndex("c4"));
				replyBody = encryptor.decrypt(replyBody);
				result = new ATCommandRequest(timestamp, commandType, adminId, replyAddress, replyBody, lockKey);
			}
		} catch (SQLException e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}
	
	/**
	 * Only the delete runs under the lock. The listener is called after the lock is released, and
	 * only when a row was actually removed, so deleting an unknown id triggers no callback.
	 */
	final void deleteRequest(long timestamp) {
		int rows = 0;
		synchronized (this) {
			try {
				rows = dbHelper.getWritableDatabase().delete("at_command_requests", "c0=?", new String[] {Long.toString(timestamp)});
			} catch (SQLException e) {}
		}
		if (rows > 0 && service != null)
			service.onRequestDeleted(timestamp);
	}
	
	/**
	 * Returns -1 if the query fails. Callers test for > 0 and == 0, so a failure neither triggers
	 * the user-present cleanup nor stops the service.
	 */
	final synchronized int getRequestCount() {
		int rows = -1;
		Cursor cursor = null;
		try {
	        cursor = dbHelper.getReadableDatabase().query("at_command_requests", new String[] {"c0"}, null, null, null, null, null);
			if (cursor != null)
				rows = cursor.getCount();
		} catch (SQLException e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return rows;
	}
	
	/**
	 * The row key is fixed at 1 and REPLACE overwrites that row, so the table holds at most one
	 * location. Coordinates and provider are encrypted, while the fix time is stored as a plain
	 * integer in c4.
	 */
	final synchronized void saveLocation(Location location) {
		try {
			String latitude = Double.toString(location.getLatitude());
			latitude = encryptor.encrypt(latitude);
			String longitude = Double.toString(location.getLongitude());
			longitude = encryptor.encrypt(longitude);
			String altitude = Double.toString(location.getAltitude());
			altitude = encryptor.encrypt(altitude);
			String provider = encryptor.encrypt(location.getProvider());
	        StringBuffer sql = new StringBuffer("REPLACE INTO last_location VALUES(");
	        sql
	        	.append(1).append(", '")
	        	.append(latitude).append("', '")
	        	.append(longitude).append("', '")
	        	.append(altitude).append("', ")
	        	.append(location.getTime()).append(", '")
	        	.append(provider).append("');");
	    	dbHelper.getWritableDatabase().execSQL(sql.toString());
		} catch (SQLException e) {}
	}
	
	/**
	 * Reads the first row using the column layout written by saveLocation: c1 latitude, c2
	 * longitude, c3 altitude, c4 time, c5 provider. Only NumberFormatException is caught here, and
	 * the result is null when the table is empty.
	 */
	final synchronized Location loadLocation() {
		Location result = null;
		Cursor cursor = null;
		try {
	        cursor = dbHelper.getReadableDatabase().query("last_location", null, null, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				String value = cursor.getString(cursor.getColumnIndex("c1"));
				value = encryptor.decrypt(value);
		        double latitude = Double.parseDouble(value);
		        value = cursor.getString(cursor.getColumnIndex("c2"));
				value = encryptor.decrypt(value);
		        double longitude = Double.parseDouble(value);
		        value = cursor.getString(cursor.getColumnIndex("c3"));
				value = encryptor.decrypt(value);
		        double altitude = Double.parseDouble(value);
		        value = cursor.getString(cursor.getColumnIndex("c5"));
				value = encryptor.decrypt(value);
		        long time = cursor.getLong(cursor.getColumnIndex("c4"));
		        result = new Location(value);
		        result.setLatitude(latitude);
		        result.setLongitude(longitude);
		        result.setAltitude(altitude);
		        result.setTime(time);
			}
		} catch (NumberFormatException e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}
	
	final class RemoteATDBHelper extends SQLiteOpenHelper {
		
		private RemoteATDatabase owner = RemoteATDatabase.this;
		
		RemoteATDBHelper(MobileSecurityApplication context) {
			// The version number passed here is the value that onUpgrade compares oldVersion
			// against.
			super(context, "RemoteATDatabase.db", null, 15300000);
		}
		@Override
		public final void onCreate(SQLiteDatabase db) {
			// Both tables are created with IF NOT EXISTS, so running this on a database that
			// already has them leaves their rows intact.
			String sql =
				new StringBuffer("CREATE TABLE IF NOT EXISTS last_location (")
					.append("c0 INTEGER NOT NULL PRIMARY KEY, ")
					.append("c1 TEXT, c2 TEXT, c3 TEXT, c4 INTEGER, c5 TEXT);")
				.toString();
			db.execSQL(sql);
			sql =
				new StringBuffer("CREATE TABLE IF NOT EXISTS at_command_requests (")
					.append("c0 INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,")
					.append("c1 INTEGER NOT NULL, c2 TEXT, c3 TEXT, c4 TEXT);")
				.toString();
			db.execSQL(sql);
		}
		@Override
		public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Databases older than 9000000 lose every stored request and location, because both
			// tables are dropped and recreated. Databases from 9000000 up to 15300000 keep their
			// schema. For example, upgrading from 12000000 with the finder feature enabled deletes
			// rows of type 4 and keeps rows of type 1.
			if (oldVersion < 9000000) {
				DatabaseUtilities.dropTable(db, "last_location");
				DatabaseUtilities.dropTable(db, "at_command_requests");
				String sql =
					new StringBuffer("CREATE TABLE IF NOT EXISTS last_location (")
						.append("c0 INTEGER NOT NULL PRIMARY KEY, ")
						.append("c1 TEXT, c2 TEXT, c3 TEXT, c4 INTEGER, c5 TEXT);")
					.toString();
				db.execSQL(sql);
				sql =
					new StringBuffer("CREATE TABLE IF NOT EXISTS at_command_requests (")
						.append("c0 INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,")
						.append("c1 INTEGER NOT NULL, c2 TEXT, c3 TEXT, c4 TEXT);")
					.toString();
				db.execSQL(sql);
			} else if (oldVersion < 15300000) {
				// keep only lock requests when the finder feature is enabled
				if (Feature.FINDER.isEnabled(MobileSecurityApplication.getInstance()))
					db.delete("at_command_requests", "c1 != ?", new String[] {Long.toString(1L)});
			}
		}
	}
	
	/**
	 * Implemented by RemoteATService to keep its running commands and its stop check in step with
	 * the table.
	 */
	interface RequestDBListener {
		void onRequestDeleted(long timestamp);
	}
}
