/*
 * Keeps the anti-theft settings in a single-row SQLite table with columns c0 to c6; the SMS alert
 * number and previous IMSI go through the application's DataEncryptor on every write and read.
 * SettingsDbHelper creates that table with a default row, or migrates an older one by renaming,
 * recreating and copying it. initDatabase must run before any read or write, because every query
 * and update returns null or false while dbHelper is unset. Updates that change exactly one row
 * are reported to the registered OnSettingChangedListener instances, and close releases both the
 * helper and the listener list.
 */
package com.telteno.antitheft;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;

import com.telteno.common.DatabaseUtilities;
import com.telteno.common.DeviceInformation;
import com.telteno.common.EditableSettingsDB;
import com.telteno.core.RuntimeEngine;
import com.telteno.ms.cryptography.DataEncryptor;
import com.telteno.ms.engine.MobileSecurityApplication;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

public class AntiTheftSettings extends EditableSettingsDB {
	/**
	 * Opens AntiTheftSettings.db at CURRENT_DB_VERSION and builds or migrates the antitheft table,
	 * reading allCommands and encryptor from the enclosing instance.
	 */
	class SettingsDbHelper extends SQLiteOpenHelper {
		private AntiTheftSettings settings;
		
		SettingsDbHelper(final MobileSecurityApplication application) {
			super(application, ANTITHEFT_DB, null, CURRENT_DB_VERSION);
			settings = AntiTheftSettings.this;
		}
		
		@Override
		public void onCreate(final SQLiteDatabase db) {
			// Only a new database gets the default row; onUpgrade passes false because its rows
			// come from the copied legacy table.
			createTable(db, true);
			
			if(settingHelper != null) {
				settingHelper.createTable(db);
			}
		}
		

		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
			// Renaming keeps the old data under backup_antitheft while a table with the current
			// schema is created under the original name.
			final String legacyTable = BACKUP_TABLE + Key.getTable();
			db.execSQL("ALTER TABLE " + Key.getTable() + " RENAME TO " + legacyTable);
			createTable(db, false);
			
			// Databases older than 9000000 still use the long legacy column names, so each is
			// mapped to its c-column and the encryptor and sensitive columns are passed along;
			// USER_ENABLED_COMMANDS has no legacy name and stays out of the map.
			if(oldVersion < CURRENT_DB_VERSION_MS9) {
				final HashMap<String,String> columnMap = new HashMap<String,String>();
				columnMap.put(Key.SETTINGS_ROW_ID.legacyName, Key.SETTINGS_ROW_ID.columnName);
				columnMap.put(Key.DEVICE_ADMIN_ACTIVATION_REACTED.legacyName, Key.DEVICE_ADMIN_ACTIVATION_REACTED.columnName);
				columnMap.put(Key.ENABLE_PHONE_WIPE.legacyName, Key.ENABLE_PHONE_WIPE.columnName);
				columnMap.put(Key.ENABLE_REMOTE_ANTITHEFT.legacyName, Key.ENABLE_REMOTE_ANTITHEFT.columnName);
				columnMap.put(Key.PREVIOUS_IMSI.legacyName, Key.PREVIOUS_IMSI.columnName);
				columnMap.put(Key.SMS_ALERT_NUMBER.legacyName, Key.SMS_ALERT_NUMBER.columnName);
				
				DatabaseUtilities.copyTableDecrypted(db, legacyTable, Key.getTable(), columnMap, encryptor, Key.sensitiveKeys);
			} else {
				//do not migrate encryption
				DatabaseUtilities.copyTableDecrypted(db, legacyTable, Key.getTable(), null, null, null);
			}
			
			// Any database from before 15300000 gets every command switched on: 1|2|4|8 gives a
			// mask of 15, written to every row since no where clause is given.
			if(oldVersion < CURRENT_DB_VERSION) {
				final ContentValues defaults = new ContentValues();
				defaults.put(Key.USER_ENABLED_COMMANDS.columnName, toBitmask(allCommands));
				
				db.update(Key.getTable(), defaults, null, null);
			}
			
			// A table named authorized_imsi is dropped when upgrading from below 15000001.
			if(oldVersion < 15000001) {
				DatabaseUtilities.dropTable(db, "authorized_imsi");
			}
			
			// The backup is removed only after its rows have been copied into the new table.
			DatabaseUtilities.dropTable(db, legacyTable);
			
			if(settingHelper != null) {
				settingHelper.checkTable(db);
			}
		}
		
		/**
		 * CREATE TABLE IF NOT EXISTS leaves an existing table alone; insertRow adds the single row
		 * with id SETTINGS_ROW_ID that updateRow later targets.
		 */
		private void createTable(SQLiteDatabase db, boolean insertRow) {
			final StringBuilder sb = new StringBuilder();
			sb.append("CREATE TABLE IF NOT EXISTS ");
			sb.append(Key.getTable());
			sb.append(" (");
			sb.append(Key.SETTINGS_ROW_ID.columnName).append(" INTEGER PRIMARY KEY ASC,");
			sb.append(Key.ENABLE_PHONE_WIPE.columnName).append(" INTEGER NOT NULL,");
			sb.append(Key.SMS_ALERT_NUMBER.columnName).append(" TEXT,");
			sb.append(Key.ENABLE_REMOTE_ANTITHEFT.columnName).append(" TEXT,");
			sb.append(Key.PREVIOUS_IMSI.columnName).append(" TEXT,");
			sb.append(Key.DEVICE_ADMIN_ACTIVATION_REACTED.columnName).append(" INTEGER NOT NULL,");
			sb.append(Key.USER_ENABLED_COMMANDS.columnName).append(" INTEGER");
			sb.append(");");
			
			final String table = sb.toString();
			
			db.execSQL(table);
			
			if(insertRow) {
				final ContentValues defaultRow = new ContentValues();
				defaultRow.put(Key.SETTINGS_ROW_ID.columnName, (long)SETTINGS_ROW_ID);
				defaultRow.put(Key.ENABLE_PHONE_WIPE.columnName, 0);	// plain 0 for not enabled
				defaultRow.put(Key.SMS_ALERT_NUMBER.columnName, (String)null);	// allow "null", a case we can use to return "no number"
				defaultRow.put(Key.ENABLE_REMOTE_ANTITHEFT.columnName, true);
				defaultRow.put(Key.DEVICE_ADMIN_ACTIVATION_REACTED.columnName, false);
				defaultRow.put(Key.USER_ENABLED_COMMANDS.columnName, toBitmask(settings.allCommands));
				
				final Context context = MobileSecurityApplication.getInstance();
				// The subscriber id at creation time is stored encrypted as the starting previous
				// IMSI.
				final String currentImsi = DeviceInformation.getSubscriberId(context);
				defaultRow.put(Key.PREVIOUS_IMSI.columnName, settings.encryptor.encrypt(currentImsi));
				
				// insert returns -1 on failure; throwing stops creation instead of leaving a table
				// without the row that every reader and updateRow depend on.
				if(db.insert(Key.getTable(), null, defaultRow) == -1) {
					throw new SQLiteException();
				}
			}
		}
	}
	
	private static final String ANTITHEFT_DB = "AntiTheftSettings.db";
	private static final String BACKUP_TABLE = "backup_";
	
	/**
	 * Thresholds that onUpgrade compares oldVersion against; CURRENT_DB_VERSION is also the
	 * version the helper opens with.
	 */
	static final int CURRENT_DB_VERSION_MS9 = 9000000;
	private static final int CURRENT_DB_VERSION = 15300000;
	
	/**
	 * Source of the all-enabled mask of 15 and of the order in which getEnabledCommands tests
	 * bits.
	 */
	private final EnumSet<AntiTheftCommand> allCommands = EnumSet.allOf(AntiTheftCommand.class);
	/**
	 * Primary key of the one row; updateRow matches on it, while reads take whichever row comes
	 * first.
	 */
	private final static int SETTINGS_ROW_ID = 1;
	
	/**
	 * Set to null by close, after which addListener returns false and notifications stop.
	 */
	private LinkedList<OnSettingChangedListener> listeners = null;
	
	public AntiTheftSettings() {
		super();
		listeners = new LinkedList<OnSettingChangedListener>();
		encryptor = ((MobileSecurityApplication)MobileSecurityApplication.getInstance()).dataEncryptor;
	}
	
	@Override
	public final void initDatabase() {
		MobileSecurityApplication application = MobileSecurityApplication.getInstance();
		// Until this runs dbHelper is null, so getters return null, false or an empty set and
		// setters return false.
		dbHelper = new SettingsDbHelper(application);
	}
	
	private final DataEncryptor encryptor;
	
	public static interface OnSettingChangedListener {
		public void onSettingChanged(Key key);
	}
	
	/**
	 * Each command owns one bit, so any subset packs into an int from 0 to 15.
	 */
	public enum AntiTheftCommand {
		COMMAND_LOCATE(1),
		COMMAND_ALARM(2),
		COMMAND_LOCK(4),
		COMMAND_WIPE(8);
		
		int bitValue;
		
		private AntiTheftCommand(int bits) {
			bitValue = bits;
		}
	}
	
	public enum Key implements EditableDBKey {
		SETTINGS_ROW_ID("settings_row_id","c0"),
		ENABLE_PHONE_WIPE("enable_phone_wipe","c1"),
		SMS_ALERT_NUMBER("sms_alert_number","c2"),
		ENABLE_REMOTE_ANTITHEFT("enable_remote_antitheft","c3"),
		PREVIOUS_IMSI("previous_imsi","c4"),
		DEVICE_ADMIN_ACTIVATION_REACTED("device_admin_activation_reacted","c5"),
		USER_ENABLED_COMMANDS("", "c6"),
		;
		
		/**
		 * Columns whose values updateRow encrypts and queryRow and queryColumn decrypt; other
		 * columns are stored as given.
		 */
		public static final HashSet<String> sensitiveKeys = new HashSet<String>() {{
			add(SMS_ALERT_NUMBER.columnName);
			add(PREVIOUS_IMSI.columnName);
		}};
		
		private final String legacyName;
		final String columnName;
		
		private Key(String name, String columnName) {
			this.legacyName = name;
			this.columnName = columnName;
		}
		
		/**
		 * Returns the table name for every key; the per-key column is exposed through getKeyGroup.
		 */
		@Override
		public final String getKeyName() {
			return Key.getTable();
		}
		
		@Override
		public final String getKeyGroup() {
			return columnName;
		}
		
		static String getTable() {
			return "antitheft";
		}
	}
	
	@Override
	public final void onSettingChanged(EditableSettingsDB.EditableDBKey key) {
		// Only keys of this enum reach the listeners; a null key fails the instanceof test as
		// well.
		if(key != null && key instanceof Key) {
			notifyListeners((Key)key);
		}
	}
	
	
	/**
	 * After this, reads return null and updates return false until initDatabase runs again.
	 */
	public final synchronized void close() {
		if(dbHelper != null) {
			dbHelper.close();
			dbHelper = null;
		}
		clearSettingHelper();
		listeners = null;
	}
	
	
	
	public final synchronized boolean addListener(OnSettingChangedListener listener) {
		// A null or already registered listener is rejected with false, as is any listener after
		// close.
		if((listener != null) && (listeners != null) && !listeners.contains(listener)) {
			return listeners.add(listener);
		}
		return false;
	}
	
	
	/**
	 * Unlike putBoolean, this writes through the inherited writeSetting rather than updateRow.
	 */
	final synchronized boolean setBoolean(Key key, boolean value) {
		return super.writeSetting(key, value);
	}
	
	/**
	 * Decodes the stored mask bit by bit: a value of 5 gives COMMAND_LOCATE (5&1) and COMMAND_LOCK
	 * (5&4). When no row can be read the set comes back empty.
	 */
	public final synchronized EnumSet<AntiTheftCommand> getEnabledCommands() {
		final EnumSet<AntiTheftCommand> commands = EnumSet.noneOf(AntiTheftCommand.class);
		final MatrixCursor mc = queryColumn(Key.USER_ENABLED_COMMANDS);
		if(mc != null) {
			Integer bitfield = mc.getInt(0);
			
			for(AntiTheftCommand command : allCommands) {
				if((bitfield & command.bitValue) > 0) {
					commands.add(command);
				}
			}
			
			mc.close();
		}
		return commands;
	}
	
	/**
	 * Read-modify-write of the mask: from 15, disabling {COMMAND_WIPE} stores 7. If the read
	 * yields an empty set, the stored mask is just the given commands when enabling, or 0 when
	 * disabling.
	 */
	public final synchronized boolean updateEnabledCommands(EnumSet<AntiTheftCommand> commands, boolean enabled) {
		EnumSet<AntiTheftCommand> enabledCommands = getEnabledCommands();
		for(AntiTheftCommand ac : commands) {
			if(enabled) {
				enabledCommands.add(ac);
			} else {
				enabledCommands.remove(ac);
			}
		}
		
		final int bitfield = toBitmask(enabledCommands);
		
		final ContentValues values = new ContentValues();
		values.put(Key.USER_ENABLED_COMMANDS.columnName, bitfield);
		
		return updateRow(Key.USER_ENABLED_COMMANDS, values);
	}
	
	/**
	 * {COMMAND_LOCATE, COMMAND_LOCK} gives 1|4 = 5; an empty set gives 0.
	 */
	private static int toBitmask(EnumSet<AntiTheftCommand> commands) {
		int bitmask = 0;
		for(AntiTheftCommand ac : commands) {
			bitmask |= ac.bitValue;
		}
		
		return bitmask;
	}
	
	/**
	 * Goes through queryColumn, so sensitive columns come back decrypted; null when the database
	 * or row is unavailable.
	 */
	public final synchronized String getString(final Key key) {
		String result = null;
		
		MatrixCursor cursor = queryColumn(key);
		if(cursor != null) {
			result = cursor.getString(0);
			cursor.close();
		}
		
		return result;
	}
	
	public final synchronized boolean setString(final Key key, final String value) {
		final ContentValues row = new ContentValues();
		row.put(key.columnName, value);
		
		return updateRow(key, row);
	}
	
	
	public final synchronized boolean removeListener(OnSettingChangedListener listener) {
		if((listener != null) && (listeners != null)) {
			return listeners.remove(listener);
		}
		return false;
	}
	
	
	/**
	 * A new database stores null here, returned to callers as no number; null is also returned
	 * when the row cannot be read.
	 */
	public final synchronized String getSmsAlertNumber() {
		String smsAlertNumber = null;
		
		final Cursor cursor = queryRow();
		if(cursor != null) {
			final int alertNumberColumn = cursor.getColumnIndex(Key.SMS_ALERT_NUMBER.columnName);
			if(alertNumberColumn != -1) {
				smsAlertNumber = cursor.getString(alertNumberColumn);
			}
			cursor.close();
		}
		
		return smsAlertNumber;
	}
	
	public final synchronized boolean setSmsAlertNumber(String number) {
		final ContentValues row = new ContentValues();
		row.put(Key.SMS_ALERT_NUMBER.columnName, number);
		return updateRow(Key.SMS_ALERT_NUMBER, row);
	}
	
	
	/**
	 * The anti-theft switch, kept in the ENABLE_PHONE_WIPE column (0 in a new database).
	 */
	public final synchronized boolean isEnabled() {
		return getBoolean(Key.ENABLE_PHONE_WIPE);
	}
	
	public final synchronized boolean setEnabled(boolean enable) {
		return putBoolean(Key.ENABLE_PHONE_WIPE, enable);
	}
	
	/**
	 * A new database sets this column to true.
	 */
	public final synchronized boolean isRemoteAntitheftEnabled() {
		return getBoolean(Key.ENABLE_REMOTE_ANTITHEFT);
	}
	
	public final synchronized boolean setRemoteAntitheftEnabled(boolean enable) {
		return putBoolean(Key.ENABLE_REMOTE_ANTITHEFT, enable);
	}
	
	
	public final synchronized String getPreviousImsi() {
		String previousImsi = null;
		
		final Cursor cursor = queryRow();
		if(cursor != null) {
			final int imsiColumn = cursor.getColumnIndex(Key.PREVIOUS_IMSI.columnName);
			if(imsiColumn != -1) {
				previousImsi = cursor.getString(imsiColumn);
			}
			cursor.close();
		}
		
		return previousImsi;
	}
	
	public final synchronized boolean setPreviousImsi(String imsi) {
		final ContentValues row = new ContentValues();
		row.put(Key.PREVIOUS_IMSI.columnName, imsi);
		
		return updateRow(Key.PREVIOUS_IMSI, row);
	}
	
	
	/**
	 * Any non-zero value reads as true; a missing row or column gives false.
	 */
	public final synchronized boolean getBoolean(Key key) {
		boolean value = false;
		final Cursor cursor = queryRow();
		if(cursor != null) {
			int column = cursor.getColumnIndex(key.columnName);
			if(column != -1) {
				value = (cursor.getInt(column) != 0);
			}
			cursor.close();
		}
		
		return value;
	}
	
	private synchronized boolean putBoolean(Key key, boolean value) {
		final ContentValues row = new ContentValues();
		row.put(key.columnName, value);
		
		return updateRow(key, row);
	}
	
	public final synchronized void registerDatabase(MobileSecurityApplication application) {
		RuntimeEngine.deleteDatabase(ANTITHEFT_DB, dbHelper, application);
	}
	
	
	
	/**
	 * Queries every row, but only returns the first result.
	 * 
	 * Use this to read only a single column.
	 *  
	 * @param key setting whose column is read
	 * @return cursor positioned on the first row, or null
	 */
	private synchronized MatrixCursor queryColumn(final Key key) {
		if(dbHelper == null) {
			return null;
		}
		
		MatrixCursor mc = null;
		Cursor cursor = null;
		try {
			final SQLiteDatabase db = dbHelper.getReadableDatabase();
			
			// Selects this one column across all rows; only the first row is kept below.
			cursor = db.query(Key.getTable(), new String[]{key.columnName}, null, null, null, null, null);
			// The decrypted result is an in-memory MatrixCursor, so the raw cursor can be closed
			// in finally while mc is returned.
			mc = DatabaseUtilities.decryptCursor(encryptor, cursor, Key.sensitiveKeys);
			
			// An empty table yields null rather than a cursor with no row, so callers can read
			// column 0 at once.
			if(!mc.moveToFirst()) {
				mc.close();
				mc = null;
			}
		} catch(final SQLException e) {
			// Any SQLException, not only disk errors, becomes a null result.
			return null;
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return mc;
	}
	
	
	/**
	 * NOTE: this method can only be successful, in the sense of returning a non-null
	 * MatrixCursor, if the table actually contains at least one row.
	 * 
	 * @return MatrixCursor of the single row of the contained DB, or null. Caller must 
	 * remember to close the MatrixCursor.
	 */
	private MatrixCursor queryRow() {
		if(dbHelper == null) {
			return null;
		}
		
		MatrixCursor mc = null;
		Cursor cursor = null;
		try {
			final SQLiteDatabase db = dbHelper.getReadableDatabase();
			// A null column list selects every column, so callers look columns up by name.
			cursor = db.query(Key.getTable(), null, null, null, null, null, null);
			mc = DatabaseUtilities.decryptCursor(encryptor, cursor, Key.sensitiveKeys);

			// On success the caller owns mc and must close it.
			if(mc.moveToFirst()) {
				return mc;
			}
			
			mc.close();
		} catch (SQLiteFullException sqfe) {
		} catch (SQLiteDiskIOException sqdie) {
		}
		finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return null;
	}
	
	
	private boolean updateRow(Key key, ContentValues values) {
		if(dbHelper == null) {
			return false;
		}
		
		// Sensitive columns in values are replaced by their encrypted form before the write.
		final ContentValues encryptedRow = DatabaseUtilities.encryptValues(encryptor, values, Key.sensitiveKeys);
		
		
		int rows = 0;
		try {
			final SQLiteDatabase db = dbHelper.getWritableDatabase();
			final String whereClause = Key.SETTINGS_ROW_ID.columnName + "=" + SETTINGS_ROW_ID;
			rows = db.update(Key.getTable(), encryptedRow, whereClause, null);
			
			// Listeners hear only of a write that changed exactly one row; zero rows, as when the
			// default row is missing, returns false without notice.
			if(rows == 1) {
				notifyListeners(key);
			}
		} catch (SQLiteFullException e) {
		}
		catch (SQLiteDiskIOException sqdie) {
		}
		
		// False also covers a full disk or disk I/O error, which leaves rows at 0.
		return (rows == 1);
	}
	
	
	
	private synchronized void notifyListeners(Key key) {
		if(listeners == null) {
			return;
		}
		
		for(OnSettingChangedListener listener : listeners) {
			if(listener != null) {
				try {
					// A listener's exception is swallowed so the remaining listeners are still
					// called.
					listener.onSettingChanged(key);
				} catch(Exception e) {
				}
			}
		}
	}
}
