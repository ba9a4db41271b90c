/*
 * Keeps the application-control configuration in a private SQLite database. The database holds a
 * per-package access mode (package names stored encrypted), per-category modes, daily time ranges
 * and limits, per-app usage and last-used times, and a one-row table of global flags.
 * getAccessMode resolves an app's effective mode by taking its own stored mode first and otherwise
 * combining the modes of its categories. The nested helper creates the schema, migrates older
 * schemas, and fills the package list from the managed packages when control is first enabled.
 * Every query goes through queryTableOrdered, which hands back a cursor already on its first row
 * or null, so callers read null as "no row". Writes that change what is allowed are broadcast to
 * registered listeners.
 */
package com.telteno.applicationcontrol;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.telteno.applicationcontrol.IApplicationControl.AccessMode;
import com.telteno.browser.BrowserActivity;
import com.telteno.common.DatabaseUtilities;
import com.telteno.common.EditableSettingsDB;
import com.telteno.core.RuntimeEngine;
import com.telteno.ms.R;
import com.telteno.ms.cryptography.DataEncryptor;
import com.telteno.ms.engine.MobileSecurityApplication;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * Most public methods synchronize on this instance, so database access and the listener list are
 * serialized per settings object. The exceptions are getSetting, setBooleanSetting and
 * setIntSetting, which rely on the synchronized query and notify helpers they call.
 */
class ApplicationControlSettings
        extends EditableSettingsDB {
    /**
     * Registered change listeners, read and written only under this object's lock; addListener
     * keeps entries distinct by equals.
     */
    private final LinkedList<OnApplicationControlSettingsChangedListener> listeners =
            new LinkedList<OnApplicationControlSettingsChangedListener>();
    
    /**
     * Package names are encrypted before being written to or looked up in application_list.c0.
     * Lookups match on the encrypted string, so they find a row only if encrypting the same name
     * yields the same text every time.
     */
    private final DataEncryptor encryptor;
    /**
     * This application's own package name, which getDirectAccessMode exempts from blocking.
     */
    private final String packageName;
    /**
     * Component name that stays subject to control even though it lives in this application's own
     * package.
     */
    private final String browserClassName;
    
    /**
     * Reads the encryptor and package name from the application singleton, so it must run only
     * after that instance exists.
     */
    public ApplicationControlSettings() {
        super();
        
        encryptor =
            ((MobileSecurityApplication)MobileSecurityApplication.getInstance()).dataEncryptor;
        packageName = MobileSecurityApplication.getInstance().getPackageName();
        browserClassName = BrowserActivity.class.getName();
    }
    
    /**
     * A listener already present by equals is not added twice, so each registration is notified
     * once per change.
     */
    public final synchronized void addListener(OnApplicationControlSettingsChangedListener listener) {
        if (listeners.contains(listener) == false) {
            listeners.add(listener);
        }
    }
    
    public final synchronized void removeListener(OnApplicationControlSettingsChangedListener listener) {
        listeners.remove(listener);
    }
    
    /**
     * SQLiteOpenHelper opens the file lazily, so onCreate or onUpgrade runs on the first
     * getReadableDatabase or getWritableDatabase call, not here.
     */
    @Override
    public final void initDatabase() {
        dbHelper = new SettingsDbHelper(MobileSecurityApplication.getInstance(),
                "ApplicationControlSettings.db");
    }
    
    @Override
    public final void onSettingChanged(EditableSettingsDB.EditableDBKey key) {
        // do nothing
    }
    
    /**
     * getSetting returns null when the settings row or column cannot be read, which is reported as
     * disabled.
     */
    public final synchronized boolean isEnabled() {
        Integer value = getSetting(Key.APPLICATION_CONTROL_ENABLED);
        return value != null && value != 0;
    }
    
    /**
     * Enabling first makes sure application_list is populated; with FORCE_REFRESH_APPS set,
     * missing managed packages are added even to a non-empty list. If population fails, false is
     * returned and the enabled flag is left untouched. The refresh flag is cleared only after a
     * successful population. Disabling skips population entirely.
     */
    public final synchronized boolean setEnabled(boolean enable) {
        Integer force = getSetting(Key.FORCE_REFRESH_APPS);
        boolean forceRefresh = force != null && force != 0;
        
        if (enable == true) {
            if (((SettingsDbHelper)dbHelper).initializeAppList(dbHelper.getWritableDatabase(), forceRefresh)
                    == false) {
                return false;
            }
            setBooleanSetting(Key.FORCE_REFRESH_APPS, false);
        }
        
        return setBooleanSetting(Key.APPLICATION_CONTROL_ENABLED, enable);
    }
    
    /**
     * The settings row is reset outside the transaction, so it keeps its defaults even if the
     * table deletions are rolled back. MALFUNCTION_STATUS is absent from the default values and
     * keeps its current value.
     */
    public final synchronized void resetSettings() {
        updateRows("application_control_settings", null, null, defaultSettingsValues());
        
        SQLiteDatabase dbWrite = dbHelper.getWritableDatabase();

        try {
            // All six deletions commit together; an SQLException skips setTransactionSuccessful,
            // so endTransaction rolls every one of them back.
            dbWrite.beginTransaction();
        
            dbWrite.delete("app_usage", null, null);
            dbWrite.delete("time_limits", null, null);
            dbWrite.delete("daily_limits", null, null);
            dbWrite.delete("app_categories", null, null);
            dbWrite.delete("application_list", null, null);
            dbWrite.delete("categories", null, null);

            dbWrite.setTransactionSuccessful();
        } catch (SQLException e) {
            // ignore
        } finally {
            dbWrite.endTransaction();
        }
    }
    
    /**
     * An explicit per-app mode wins unless it is BasedOnCategory; otherwise the most restrictive
     * category mode is used, ranked BlockAlways over AllowWithTimeLimits over AllowAlways. For
     * example, categories set to AllowAlways and AllowWithTimeLimits give AllowWithTimeLimits. A
     * newly seen app is inserted as BasedOnCategory by getDirectAccessMode, has no categories, and
     * therefore resolves to BlockAlways.
     */
    public final synchronized IApplicationControl.AccessMode getAccessMode(String appName,
            String componentName) {
        final AccessMode mode = getDirectAccessMode(appName, componentName);
        
        if (mode != AccessMode.BasedOnCategory) {
            return mode;
        }
        
        // The result stays BlockAlways when the app has no id or no category rows.
        AccessMode accessMode = AccessMode.BlockAlways;
        
        int id = getAppId(appName);
        if (id != -1) {
            Set<ApplicationCategory> categories = getCategories(id);
            if (categories.size() > 0) {
                // The combination starts from the most permissive mode, and each category can only
                // tighten it. A category with no row in categories yields BasedOnCategory and
                // leaves the running mode unchanged.
                accessMode = AccessMode.AllowAlways;
                
                for (ApplicationCategory category : categories) {
                    AccessMode categoryMode = getCategoryAccessMode(category);
                    switch (accessMode) {
                    case BasedOnCategory:
                        accessMode = categoryMode;
                        break;
                        
                    case BlockAlways:
                        break;
                        
                    case AllowWithTimeLimits:
                        if (categoryMode == AccessMode.BlockAlways) {
                            accessMode = AccessMode.BlockAlways;
                        }
                        break;
                        
                    case AllowAlways:
                        if (categoryMode == AccessMode.AllowWithTimeLimits ||
                                categoryMode == AccessMode.BlockAlways) {
                            accessMode = categoryMode;
                        }
                        break;
                        
                    default:
                        accessMode = AccessMode.AllowAlways;
                        break;
                    }
                    // Nothing is stricter than BlockAlways, so the remaining categories need not
                    // be read.
                    if (accessMode == AccessMode.BlockAlways) {
                        break;
                    }
                }
            }
        }
        
        return accessMode;
    }
    
    /**
     * When componentName is non-null, appName must not be null, because equals is called on it. A
     * null componentName skips the own-package exemption entirely.
     */
    public final synchronized IApplicationControl.AccessMode getDirectAccessMode(String appName,
            String componentName) {
        // Our own package is always allowed, except for the browser activity
        if (componentName != null && appName.equals(packageName) && !browserClassName.equals(componentName)) {
            return AccessMode.AllowAlways;
        }
        
        AccessMode accessMode = AccessMode.BasedOnCategory;
        // The returned cursor already sits on the matching row, so c1 can be read without moving
        // it.
        Cursor cursor = queryApplicationList("c0",
                encryptor.encrypt(appName));
        if (cursor != null) {
            try {
                accessMode = AccessMode.fromValue(
                        cursor.getInt(cursor.getColumnIndex("c1")));
                
            } finally {
                cursor.close();
            }
        } else {
            // The app is not listed in the database yet.
            // Add it to the database with the default access mode.
            setAccessMode(appName, accessMode);
        }
        return accessMode;
    }
    
    /**
     * Updates the row for the package or inserts one, matching by encrypted name. A null name
     * returns at once with no write and no notification. Listeners are told with forceUpdate true
     * after the write attempt.
     */
    public final synchronized void setAccessMode(String appName,
            IApplicationControl.AccessMode accessMode) {
        Cursor cursor = null;
        if (appName == null) {
            return;
        }
        String encryptedName = encryptor.encrypt(appName);
        try {
            ContentValues values = new ContentValues();
            values.put("c0", encryptedName);
            // accessMode must be non-null, because its integer value is what c1 stores.
            values.put("c1", accessMode.value);
            
            cursor = queryApplicationList("c0", encryptedName);
            if (cursor != null) {
                updateRows("application_list",
                        "c0" + "=?",
                        new String[] { encryptedName },
                        values);
            } else {
                insertRow("application_list", values);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        notifyListeners(true);
    }
    
    /**
     * Looks up a category's mode by its numeric code, passed as text against the TEXT column c0. A
     * missing row or a failed query yields BasedOnCategory.
     */
    private synchronized IApplicationControl.AccessMode getCategoryAccessMode(
            ApplicationCategory category) {
        AccessMode mode = AccessMode.BasedOnCategory;
        Cursor cursor = queryTable("categories",
                "c0" + "=?",
                new String[] { String.valueOf(category.code) });
        if (cursor != null) {
            try {
                mode = AccessMode.fromValue(
                        cursor.getInt(cursor.getColumnIndex("c1")));
                
            } finally {
                cursor.close();
            }
        }
        return mode;
    }
    
    /**
     * Combines the stored ranges, the daily limit and the current ad hoc time into one object.
     * Null is returned when DayLimits rejects those values with InvalidParameterException. The
     * settings row must exist, because the Integer from getSetting is unboxed here.
     */
    public final synchronized DayLimits getDayLimits(int day) {
        ArrayList<TimeRange> timeRanges = getTimeRanges(day);
        int limitMs = getDailyLimit(day);
        int adHocMs = getSetting(Key.AD_HOC_TIME);
        
        DayLimits dayLimits = null;
        try {
            dayLimits = new DayLimits(day, timeRanges, limitMs, adHocMs);
        } catch (InvalidParameterException e) {
            // ignore
        }
        return dayLimits;
    }
    
    /**
     * Replaces the day's time ranges by deleting and reinserting them, then updates or inserts the
     * daily limit. None of these writes share a transaction.
     */
    public final synchronized void saveDayLimits(DayLimits dayLimits) {
        final int day = dayLimits.day;
        final ArrayList<TimeRange> timeRanges = dayLimits.timeRanges;
        
        deleteRows("time_limits",
                "c0" + "=?",
                new String[] { String.valueOf(day) });
        // The same condition and argument are reused for the daily_limits lookup and update below.
        final String condition = "c0" + "=?";
        
        for (TimeRange range : timeRanges) {
            ContentValues values = new ContentValues();
            values.put("c0", day);
            values.put("c1", range.start);
            values.put("c2", range.end);
            
            insertRow("time_limits", values);
        }
        
        final int dailyLimit = dayLimits.dailyLimit;
        ContentValues values = new ContentValues();
        values.put("c0", day);
        values.put("c1", dailyLimit);
        
        String[] conditionArgs = new String[] {
                String.valueOf(day)
        };
        
        Cursor query = null;
        try {
           query = queryTable("daily_limits", condition, conditionArgs);
           if (query != null) {
               updateRows("daily_limits", condition, conditionArgs, values);
           } else {
               insertRow("daily_limits", values);
           }
        } finally {
            if (query != null) {
                query.close();
            }
        }
        
        // Reset ad hoc time.
        setIntSetting(Key.AD_HOC_TIME, 0);
    }
    
    /**
     * Sums the usage column across every app in a single SQL aggregate; a failed query leaves the
     * result at 0.
     */
    public final int getTotalUsage() {
        int result;
        synchronized (this) {
            result = 0;
            Cursor cursor = null;
            try {
                SQLiteDatabase dbRead = dbHelper.getReadableDatabase();
                String queryStr = String.format(
                        "SELECT SUM(%s) FROM %s", "c1", "app_usage");
                cursor = dbRead.rawQuery(queryStr, null);
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getInt(0);
                }
            } catch (SQLException e) {
                // ignore
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return result;
    }
    
    /**
     * Deleting every app_usage row also drops the stored last-used times, not just the usage
     * counters.
     */
    public final synchronized void clearUsage() {
        deleteRows("app_usage", null, null);
        setIntSetting(Key.AD_HOC_TIME, 0);
    }
    
    /**
     * Returns 0 for an unknown app or an app with no usage row yet.
     */
    public final synchronized int getUsageTime(String appName) {
        int usageTime = 0;
        int appId = getAppId(appName);
        
        if (appId != -1) {
            String colId = "c1";
            
            Cursor cursor = queryTable("app_usage",
                    "c0" + "=?",
                    new String[] { String.valueOf(appId) });
            if (cursor != null) {
                try {
                    usageTime = cursor.getInt(cursor.getColumnIndex(colId));
                } finally {
                    cursor.close();
                }
            }
        }
        return usageTime;
    }
    
    /**
     * The usage row is updated or inserted while its last-used time in c2 is kept. A new row
     * starts with c2 set to 0. An unlisted app is ignored, with no write and no notification.
     */
    public final synchronized void setUsageTime(String appName, int msec) {
        int appId = getAppId(appName);
        if (appId == -1) {
            return;
        }
        
        Cursor cursor = null;
        try {
            String[] argument = new String[] { String.valueOf(appId) };
            cursor = queryTable("app_usage",
                    "c0" + "=?",
                    argument);
            
            ContentValues values = new ContentValues();
            values.put("c0", appId);
            values.put("c1", msec);
            // Placeholder for inserts; when a row exists it is overwritten just below with the
            // stored last-used time.
            values.put("c2", 0);
            if (cursor != null) {
                values.put("c2",
                        cursor.getLong(cursor.getColumnIndex("c2")));
                updateRows("app_usage",
                        "c0" + "=?", argument, values);
            } else {
                insertRow("app_usage", values);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        notifyListeners(false);
    }
    
    /**
     * Ordering by c2 descending leaves the newest timestamp on the first row; for example, rows
     * with 1000 and 5000 give new Date(5000). Null is returned when there is no usage row.
     */
    public final synchronized Date getLastUsed() {
        Cursor cursor = queryTableOrdered("app_usage", null, null,
                "c2" + " DESC");
        
        if (cursor != null) {
          long time = cursor.getLong(cursor.getColumnIndex("c2"));
          cursor.close();
          return new Date(time);
        }
        
        return null;
    }

    /**
     * Null when the app is unlisted or has no usage row yet.
     */
    public final synchronized Date getLastUsedDate(String appName) {
        int appId = getAppId(appName);
        if (appId == -1) {
            return null;
        }
        
        Cursor cursor = queryTable("app_usage",
                "c0" + "=?",
                new String[] { String.valueOf(appId) });
        if (cursor != null) {
            try {
                long time = cursor.getLong(
                        cursor.getColumnIndex("c2"));
                return new Date(time);
            } finally {
                cursor.close();
            }
        }
        return null;
    }
    
    /**
     * Mirrors setUsageTime: the stored usage in c1 is kept and only the timestamp changes. A new
     * row starts with usage 0. date must be non-null. Unlike setUsageTime, this notifies no
     * listener.
     */
    public final synchronized void setLastUsedDate(String appName, Date date) {
        int appId = getAppId(appName);
        if (appId == -1) {
            return;
        }
        
        Cursor cursor = null;
        try {
            String[] argument = new String[] { String.valueOf(appId) };
            cursor = queryTable("app_usage", "c0" + "=?",
                    argument);
            
            ContentValues values = new ContentValues();
            values.put("c0", appId);
            values.put("c1", 0);
            values.put("c2", date.getTime());
            if (cursor != null) {
                values.put("c1",
                        cursor.getInt(cursor.getColumnIndex("c1")));
                updateRows("app_usage",
                        "c0" + "=?", argument, values);
            } else {
                insertRow("app_usage", values);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    
    /**
     * The rows in app_usage and app_categories are deleted before the application_list row,
     * because their c0 refers to that row's ID.
     */
    public final synchronized void removeApp(String appName) {
        int appId = getAppId(appName);
        if (appId == -1) {
            return;
        }
        String[] argument = new String[] { String.valueOf(appId) };
        deleteRows("app_usage",
                "c0" + "=?", argument);
        deleteRows("app_categories",
                "c0" + "=?", argument);
        deleteRows("application_list",
                "ID" + "=?", argument);
    }
    
    /**
     * Also returns true when the lookup itself fails, because queryTableOrdered reports both cases
     * as null.
     */
    public final synchronized boolean isAppUnlisted(String appName) {
        final Cursor cursor = queryApplicationList("c0", encryptor.encrypt(appName));
        final boolean isNull = (cursor == null);
        if (!isNull) {
            cursor.close();
        }
        return isNull;
    }
    
    /**
     * Reads the single settings row and picks the key's column by name. Null is returned when the
     * table is empty, the query fails, or the column is absent.
     */
    public final Integer getSetting(final Key key) {
        Cursor query = queryTable("application_control_settings", null, null);
        int value = -1;
        Integer returnValue = null;
        
        if (query != null) {
            try {
                final int index = query.getColumnIndex(key.getKeyGroup());
                if (index != -1) {
                    value = query.getInt(index);
                    returnValue = value;
                }
            } finally {
                query.close();
            }
        }

        return returnValue;
    }
    
    /**
     * The update has no condition and counts as success only when exactly one row changes, which
     * holds while the table keeps its one row. Only a change to TIME_LIMITS_ENABLED notifies
     * listeners, with forceUpdate true.
     */
    public final boolean setBooleanSetting(final Key key, final boolean value) {
        ContentValues values = new ContentValues();
        values.put(key.getKeyGroup(), value ? 1 : 0);
        boolean success = updateRows("application_control_settings", null, null, values) == 1
                ? true : false;
        
        if (success && key == Key.TIME_LIMITS_ENABLED) {
            notifyListeners(true);
        }
        return success;
    }
    
    /**
     * Every successful write notifies listeners with forceUpdate false, whichever key changed.
     */
    public final boolean setIntSetting(final Key key, final int value) {
        ContentValues values = new ContentValues();
        values.put(key.getKeyGroup(), value);
        boolean success = updateRows("application_control_settings", null, null, values) == 1
                ? true : false;
        
        if (success) {
            notifyListeners(false);
        }
        return success;
    }
        
    /**
     * Returns the AUTOINCREMENT ID from application_list, or -1 when the package is not listed.
     */
    private int getAppId(String appName) {
        int id = -1;
        Cursor cursor = queryApplicationList("c0",
                encryptor.encrypt(appName));

        if (cursor != null) {
            try {
                id = cursor.getInt(cursor.getColumnIndex("ID"));
            } finally {
                cursor.close();
            }
        }
        return id;
    }
    
    /**
     * The cursor arrives on its first row, so the do-while reads that row before advancing.
     * Duplicate category codes collapse in the set.
     */
    private HashSet<ApplicationCategory> getCategories(int appId) {
        HashSet<ApplicationCategory> categories = new HashSet<ApplicationCategory>();
        if (appId != -1) {
            final String condition = "c0" + "=?";
            Cursor cursor = queryTable("app_categories", condition, new String[] {
                String.valueOf(appId)
            });
            if (cursor != null) {
                try {
                    int index = cursor.getColumnIndex("c1");
                    do {
                        ApplicationCategory category = ApplicationCategory.fromCode(
                                cursor.getInt(index));
                        categories.add(category);
                    } while (cursor.moveToNext());

                } finally {
                    cursor.close();
                }
            }
        }
        return categories;
    }
    
    /**
     * Returns an empty list when the day has no ranges. Null is returned when any stored range is
     * rejected by TimeRange with InvalidParameterException.
     */
    private ArrayList<TimeRange> getTimeRanges(final int day) {
        String[] conditionArgs = new String[] {
                String.valueOf(day)
        };
        
        ArrayList<TimeRange> ranges = new ArrayList<TimeRange>();
        final Cursor cursor = queryTable("time_limits",
                "c0" + "=?", conditionArgs);
        
        if (cursor != null) {
            try {
                final int indexStart = cursor.getColumnIndex("c1");
                final int indexEnd = cursor.getColumnIndex("c2");
                
                do {
                    final int start = cursor.getInt(indexStart);
                    final int end = cursor.getInt(indexEnd);
                    ranges.add(new TimeRange(start, end));
                } while (cursor.moveToNext());
                
            } catch (InvalidParameterException e) {
                return null;
            } finally {
                cursor.close();
            }
        }
        
        return ranges;
    }
    
    private int getDailyLimit(final int day) {
        // Without a stored limit a day allows 86,400,000 ms, that is 24 h × 60 min × 60 s × 1000
        // ms, a full day.
        int limit = 24 * 60 * 60 * 1000;
        final Cursor query = queryTable("daily_limits",
                "c0" + "=?", new String[] {
                    String.valueOf(day)
                });
        if (query != null) {
            try {
                limit = query.getInt(query.getColumnIndex("c1"));
            } finally {
                query.close();
            }
        }
        
        return limit;
    }
    
    private Cursor queryApplicationList(String column, String value) {
        return queryTable("application_list",
                column + "=?", new String[] { value });
    }
    
    private synchronized Cursor queryTable(String tableName, String condition, String[] conditionArgs) {
        return queryTableOrdered(tableName, condition, conditionArgs, null);
    }
    
    /**
     * Contract shared by every query helper: a non-null result is already on its first row, and
     * the caller must close it. Null means either no matching row or an SQLException.
     */
    private synchronized Cursor queryTableOrdered(String tableName, String condition,
            String[] conditionArgs, String orderBy) {
        Cursor cursor;
        
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            
            cursor = db.query(tableName, null, condition, conditionArgs, null, null, orderBy);
            // An empty result is closed here so callers never have to close a cursor they would
            // get no data from.
            if (cursor.moveToFirst() == false) {
                cursor.close();
                cursor = null;
            }
        } catch (SQLException e) {
            cursor = null;
        }
        
        return cursor;
    }
    
    /**
     * Returns 0 on SQLException, which callers cannot tell apart from "no matching row".
     */
    private int updateRows(String tableName, String condition,
            String[] conditionArgs, ContentValues values) {
        int rowsAffected = 0;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            
            rowsAffected = db.update(tableName, values, condition, conditionArgs);
        } catch (SQLException ignored) {}
        
        return rowsAffected;
    }
    
    /**
     * Returns 0 when an SQLException is thrown; SQLiteDatabase.insert itself reports other
     * failures as -1.
     */
    private long insertRow(String tableName, ContentValues values) {
        long id = 0;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            
            id = db.insert(tableName, null, values);
        } catch (SQLException ignored) {}
        
        return id;
    }
    
    private int deleteRows(String tableName, String condition, String[] conditionArgs) {
        int rowsAffected = 0;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            
            rowsAffected = db.delete(tableName, condition, conditionArgs);
        } catch (SQLException ignored) {}
        
        return rowsAffected;
    }
    
    /**
     * Each key names a column of the one-row settings table. getKeyName gives the table name for
     * every key, and getKeyGroup gives the current column. keyName holds the older column name and
     * is read only by onUpgrade when mapping old columns.
     */
    public enum Key implements EditableSettingsDB.EditableDBKey {
        ROW_ID("row_id", "row_id"),
        APPLICATION_CONTROL_ENABLED("application_control_enabled", "c0"),
        TIME_LIMITS_ENABLED("c1", "c1"),
        FORCE_REFRESH_APPS("c2", "c2"),
        AD_HOC_TIME("c3", "c3"),
        MALFUNCTION_STATUS("c4", "c4");
        
        private final String keyName;
        private final String columnName;
        
        private Key(String keyName, String columnName) {
            this.keyName = keyName;
            this.columnName = columnName;
        }
        
        @Override
        public final String getKeyName() {
            return "application_control_settings";
        }
        
        @Override
        public final String getKeyGroup() {
            return columnName;
        }
    }
    
    class SettingsDbHelper extends SQLiteOpenHelper {
        private ApplicationControlSettings owner;
        
        public SettingsDbHelper(MobileSecurityApplication context, String name) {
            // This schema version is compared with oldVersion in onUpgrade to pick a migration
            // path.
            super(context, name, null, 15400001);
            owner = ApplicationControlSettings.this;
        }
        
        /**
         * A fresh database receives every table plus the default settings row; the superclass's
         * settingHelper also creates its own table when present.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            createTables(db, true);
            if (owner.settingHelper != null) {
                owner.settingHelper.createTable(db);
            }
        }

        /**
         * application_list and the settings table are rebuilt by renaming them to backups,
         * creating new tables, copying the rows and dropping the backups. The other tables are not
         * renamed; createTables only creates them if they are missing.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // DROP TABLE without IF EXISTS requires application_log to exist in these old
            // databases.
            if (oldVersion < 8000000) {
                // Remove app log
                db.execSQL("DROP TABLE application_log");
            }
            
            // Rename old tables
            db.execSQL("ALTER TABLE application_list RENAME TO application_list_backup");
            
            db.execSQL("ALTER TABLE application_control_settings RENAME TO application_control_settings_backup");
            
            // insertHash is false because the settings row comes from the backup copy.
            createTables(db, false);
            
            // Copy the old tables; versions before 9000000 use old column names and
            // pass the application names through the encryptor.
            if (oldVersion < 9000000) {
                final DataEncryptor encryptor =
                    ((MobileSecurityApplication)MobileSecurityApplication.getInstance())
                        .dataEncryptor;
                
                // For these old schemas, old columns are mapped to c0 and c1, and c0 is handed to
                // the copy with the encryptor.
                HashSet<String> encryptedColumns = new HashSet<String>();
                HashMap<String, String> encryptMap = new HashMap<String, String>();
                encryptMap.put("application_name", "c0");
                encryptMap.put("is_access_allowed", "c1");
                encryptedColumns.add("c0");
                
                DatabaseUtilities.copyTableDecrypted(db,
                        "application_list_backup",
                        "application_list",
                        encryptMap,
                        encryptor,
                        encryptedColumns);
                
                encryptMap.clear();
                // Only the row id and enabled flag are copied; the other settings columns take
                // their column defaults.
                encryptMap.put(Key.ROW_ID.keyName, Key.ROW_ID.columnName);
                encryptMap.put(Key.APPLICATION_CONTROL_ENABLED.keyName,
                        Key.APPLICATION_CONTROL_ENABLED.columnName);
                DatabaseUtilities.copyTableDecrypted(db,
                        "application_control_settings_backup",
                        "application_control_settings",
                        encryptMap, null, null);
            } else {
                DatabaseUtilities.copyTableDecrypted(db,
                        "application_list_backup",
                        "application_list", null, null, null);
                DatabaseUtilities.copyTableDecrypted(db,
                        "application_control_settings_backup",
                        "application_control_settings", null, null, null);
                
                // Versions from 9000000 up to 15200000 get TIME_LIMITS_ENABLED set from whether
                // any backed-up app had AllowWithTimeLimits.
                if (oldVersion < 15200000) {
                    ContentValues values = new ContentValues();
                    values.put(Key.TIME_LIMITS_ENABLED.columnName,
                            hasTimeLimitedApps(db, "application_list_backup"));
                    db.update("application_control_settings", values, null, null);
                }
            }
            
            // The backups are dropped only after both copies have run.
            DatabaseUtilities.dropTable(db, "application_list_backup");
            DatabaseUtilities.dropTable(db, "application_control_settings_backup");
            
            if (owner.settingHelper != null) {
                owner.settingHelper.checkTable(db);
            }
        }
        
        /**
         * CREATE TABLE IF NOT EXISTS makes repeat calls harmless. With insertHash true, the
         * default settings row is inserted, and an SQLiteException is thrown if that insert fails.
         */
        private void createTables(SQLiteDatabase db, Boolean insertHash) {
            // Create new tables
            db.execSQL(
                    "CREATE TABLE IF NOT EXISTS application_list (" 
                    + "ID INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "c0 TEXT,"
                    + "c1 INTEGER NOT NULL"
                    + ");"
            );
            
            db.execSQL(
                    "CREATE TABLE IF NOT EXISTS categories ("
                    + "ID INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "c0 TEXT,"
                    + "c1 INTEGER NOT NULL"
                    + ");"
            );
            
            db.execSQL(
                    "CREATE TABLE IF NOT EXISTS time_limits ("
                    + "ID INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "c0 INTEGER NOT NULL,"
                    + "c1 INTEGER NOT NULL,"
                    + "c2 INTEGER NOT NULL"
                    + ");"
            );
            
            db.execSQL(
                    "CREATE TABLE IF NOT EXISTS daily_limits ("
                    + "ID INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "c0 INTEGER NOT NULL,"
                    + "c1 INTEGER NOT NULL"
                    + ");"
            );
            
            // Maps an application_list ID in c0 to a category code in c1; one app may have several
            // rows.
            db.execSQL(
                    "CREATE TABLE IF NOT EXISTS app_categories ("
                    + "ID INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "c0 INTEGER NOT NULL,"
                    + "c1 INTEGER NOT NULL,"
                    + String.format("FOREIGN KEY(%s) REFERENCES %s(%s)",
                            "c0", "application_list", "ID")
                    + ");"    
            );
            
            // Per-app usage: c0 is the application_list ID, c1 the usage in milliseconds, c2 the
            // last-used time in epoch milliseconds.
            db.execSQL(
                    "CREATE TABLE IF NOT EXISTS app_usage ("
                    + "ID INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "c0 INTEGER NOT NULL,"
                    + "c1 INTEGER,"
                    + "c2 INTEGER,"
                    + String.format("FOREIGN KEY(%s) REFERENCES %s(%s)",
                            "c0", "application_list", "ID")
                    + ");"
            );
            
            
            // Meant to hold exactly one row with row_id 1; setBooleanSetting and setIntSetting
            // depend on that.
            db.execSQL(
                    "CREATE TABLE IF NOT EXISTS application_control_settings ("
                    + Key.ROW_ID.columnName + " INTEGER PRIMARY KEY,"
                    + Key.APPLICATION_CONTROL_ENABLED.columnName + " INTEGER NOT NULL,"
                    + Key.TIME_LIMITS_ENABLED.columnName + " INTEGER, "
                    + Key.FORCE_REFRESH_APPS.columnName
                            + " INTEGER NOT NULL DEFAULT 0, "
                    + Key.AD_HOC_TIME.columnName + " INTEGER NOT NULL DEFAULT 0, "
                    + Key.MALFUNCTION_STATUS.columnName + " INTEGER NOT NULL DEFAULT 0);"
            );

            if (insertHash) {
                if (-1 == db.insert("application_control_settings", null,
                        defaultSettingsValues())) {
                    throw new SQLiteException();
                }
            }
        }

        /**
         * Adds each managed package as AllowAlways. If the list already has rows and no refresh is
         * requested, it returns true without touching it. On a refresh, existing rows keep their
         * modes and only new packages are inserted; listed packages that are no longer managed
         * stay. All inserts share one transaction, and an SQLException rolls them back and returns
         * false.
         */
        private boolean initializeAppList(SQLiteDatabase db, boolean updateTable) {
            // If the table is not empty and no refresh is requested, return
            // successfully.
            boolean applicationListEmpty = true;
            Cursor countQuery = db.query("application_list",
                    new String[] { "COUNT(*)" },
                    null, null, null, null, null);
            if (countQuery != null) {
                try {
                    // The table counts as non-empty only when the count row exists and is greater
                    // than zero.
                    if (countQuery.moveToFirst() && countQuery.getInt(0) > 0) {
                        applicationListEmpty = false;
                    }
                } finally {
                    countQuery.close();
                }
            }
            

            if (!applicationListEmpty && !updateTable) {
                return true;
            }

            boolean transactionFailed = false;
            
            final IApplicationControl applicationControl =
                RuntimeEngine.getInstance().getApplicationControl();
            db.beginTransaction();
            try {
                final Set<String> packageNames = applicationControl.getManagedPackages();
                
                ContentValues values = new ContentValues();
                for (String packageName : packageNames) {
                    final String ecryptedKey = owner.encryptor.encrypt(packageName);
                    // When the table started empty, the per-package lookup is skipped because
                    // nothing could match.
                    if (!applicationListEmpty) {
                        // Seek for the package in database
                        Cursor query = db.query("application_list", null,
                                "c0" + "=?", new String[] {
                                    ecryptedKey
                                }, null, null, null);
                        if (query != null) {
                            try {
                                if (query.moveToFirst()) {
                                    // This package is already in database, continue with next one
                                    continue;
                                }
                            } finally {
                                query.close();
                            }
                        }
                    }
                    
                    // One ContentValues is reused for every insert, so it is cleared first.
                    values.clear();
                    values.put("c0", ecryptedKey);
                    values.put("c1",
                            IApplicationControl.AccessMode.AllowAlways.value);
                    db.insert("application_list", null, values);
                }
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                transactionFailed = true;
            } finally {
                db.endTransaction();
            }
            return !transactionFailed;
        }
    }
    
    /**
     * Decrypts the names of packages whose stored mode is BlockAlways. When usageEnabled is false,
     * AllowWithTimeLimits is added, giving "c1=? OR c1=?" with both values. Only direct modes are
     * matched, so rows stored as BasedOnCategory are never returned, whatever their categories
     * allow.
     */
    public final synchronized ArrayList<String> getBlockedPackages(boolean usageEnabled) {
        String where = "c1" + "=?";
        final String blockAlwaysValue = Integer.toString(AccessMode.BlockAlways.value);
        final String allowTimedValue = Integer.toString(AccessMode.AllowWithTimeLimits.value);
        String[] args = new String[] { blockAlwaysValue };
        if (!usageEnabled) {
            where += " OR " + "c1" + "=?";
            args = new String[] { blockAlwaysValue, allowTimedValue };
        }
        ArrayList<String> blockedPackages = new ArrayList<String>();
        Cursor query = null;
        try {
            final SQLiteDatabase db = dbHelper.getReadableDatabase();
            query = db.query("application_list",
                    new String[] { "c0" }, where, args, null, null, null);

            boolean moveToFirst = query.moveToFirst();
            while (moveToFirst) {
                blockedPackages.add(encryptor.decrypt(query.getString(0)));
                moveToFirst = query.moveToNext();
            }
        } catch (SQLException e) {
            
        } finally {
            if (query != null) {
                query.close();
            }
        }
        
        return blockedPackages;
    }

    /**
     * True when at least one row has AllowWithTimeLimits; a failed query yields false.
     */
    private static boolean hasTimeLimitedApps(SQLiteDatabase db, String tableName) {
        final String[] args = new String[] { Integer.toString(AccessMode.AllowWithTimeLimits.value) };
        boolean hasTimedUsage = false;
        Cursor query = null;
        try {
            query = db.query(tableName,
                    new String[] { "c0" },
                    "c1" + "=?", args, null, null, null);

            hasTimedUsage = query.moveToFirst();
        } catch (SQLException e) {
            // ignore
        } finally {
            if (query != null) {
                query.close();
            }
        }
        
        return hasTimedUsage;
    }

    /**
     * Runs each listener on the calling thread while this object's lock is held. A listener must
     * not add or remove listeners from inside onSettingsChanged, because the list is being
     * iterated.
     */
    private synchronized void notifyListeners(final boolean forceUpdate) {
        for (OnApplicationControlSettingsChangedListener listener : listeners) {
            listener.onSettingsChanged(forceUpdate);
        }
    }
    
    /**
     * ROW_ID is fixed at 1 so the settings table keeps one row. MALFUNCTION_STATUS is left out, so
     * it takes its column default on insert and keeps its value on reset.
     */
    private static ContentValues defaultSettingsValues() {
        final ContentValues values = new ContentValues();
        values.put(Key.ROW_ID.columnName, 1);
        values.put(Key.APPLICATION_CONTROL_ENABLED.columnName,
                // Default taken from a boolean resource
                MobileSecurityApplication.getInstance().getResources()
                    .getBoolean(R.bool.default_application_control_enabled) ? 1 : 0);
        values.put(Key.TIME_LIMITS_ENABLED.columnName, 0);
        values.put(Key.FORCE_REFRESH_APPS.columnName, 0);
        values.put(Key.AD_HOC_TIME.columnName, 0);
        return values;
    }
}
