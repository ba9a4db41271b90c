package com.telteno.common;

import android.database.sqlite.SQLiteOpenHelper;

/**
 * Use default constructor and override initDatabase method on super call to initialize data.
 * Empty initDatabase leaves every setting editable.
 *
 */
public abstract class EditableSettingsDB {

	public static interface EditableDBKey {
		String getKeyName();
		String getKeyGroup();
	}

	public SQLiteOpenHelper dbHelper = null;
	public SettingItemHelper settingHelper;

	/**
	 * initDatabase runs before subclass field initializers, so it must assign dbHelper without
	 * relying on subclass fields. A null dbHelper leaves every setting editable.
	 */
	public EditableSettingsDB() {
		initDatabase();
		if (dbHelper != null) {
			settingHelper = new SettingItemHelper(dbHelper, this);
		}
	}

	/** Override this and create and assign completed DBHelper here. */
	public abstract void initDatabase ();

	public abstract void onSettingChanged (EditableDBKey key);

	/**
	 * Read isEditable flag entry from settings table.
	 */
	public final synchronized boolean readSetting(EditableDBKey key) {
		if (settingHelper != null) {
			return settingHelper.isColumnEditable(key.getKeyName(), key.getKeyGroup());
		}
		// No helper means every setting is editable.
		return true;
	}

	public final synchronized boolean writeSetting(EditableDBKey key, boolean enableEdits) {
		boolean anyChanges = false;
		if (settingHelper != null) {
			anyChanges = settingHelper.setColumnEditable(key.getKeyName(), key.getKeyGroup(), enableEdits);
			// onSettingChanged fires only when the helper reports an actual change.
			if (anyChanges) {
				onSettingChanged(key);
			}
		}
		return anyChanges;
	}

	/**
	 * settingHelper itself stays non-null, so later reads and writes still go through it.
	 */
	public final synchronized void clearSettingHelper() {
		if (settingHelper != null) {
			settingHelper.dbHelper = null;
		}
	}
}
