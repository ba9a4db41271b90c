package com.telteno.ms.settings;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.telteno.common.DatabaseUtilities;
import com.telteno.common.DateUtils;
import com.telteno.common.EditableSettingsDB;
import com.telteno.common.PasswordUtility;
import com.telteno.core.FClock;
import com.telteno.ms.R;
import com.telteno.ms.cryptography.DataEncryptor;
import com.telteno.ms.engine.MobileSecurityApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Random;

/**
 * Application settings
 */
public class ApplicationSettings extends EditableSettingsDB {
    private static final String DATABASE_NAME = "FsmsSettings.db";

    // Epoch time
    public static final Date EPOCH = new Date(0);

    /** A date column that was never written holds this value. */
    public static final Date UNSET_DATE = EPOCH;

    // Default settings values
    private static final Date defaultLastUpdateDate = EPOCH;
    private static final Date defaultAntivirusDbUpdateDate = EPOCH;
    private static final Date defaultLastUpdateNtpDate = EPOCH;
    private static final Date defaultScheduledUpdateTime = EPOCH;
    private static final Date defaultScheduledPromotionTime = EPOCH;
    private static final Date defaultLastFullScanDate = EPOCH;

    /**
     * Null or false until a SettingsDbHelper is constructed. The getters that call ordinal() on
     * these and buildDefaultValues depend on that having happened.
     */
    private static NetworkToUseType networkToUse = null;
    private static boolean browsingProtectionEnabled = false;
    private static AutomaticUpdateType automaticUpdateType = null;
    private static boolean virusScanUponInstallation = false;
    private static boolean virusScanUponStorageMounted = false;
    /**
     * Never changed in this class; used as the default on create and when upgrading from versions
     * below 9000000.
     */
    private static BrowserPluginMode browserPluginMode = BrowserPluginMode.NATIVE;
    private static boolean dolphinAddonEnabled = true;

    // The instance.
    private static ApplicationSettings instance = null;

    /**
     * Used only for columns listed in Key.encryptedKeys. Writes and upgrades must encrypt so that
     * readString can decrypt.
     */
    private final DataEncryptor dataEncryptor;

    /**
     * The ordinal is stored in the SHARED_MASTER_PASSWORD_TYPE column; reordering or inserting
     * constants changes the meaning of stored rows.
     */
    enum SharedPasswordType {
        PASSWORD_TYPE_DEFAULT,
        PASSWORD_TYPE_REMOTE_SETTINGS_FORMAT,
    }

    /**
     * Stored by ordinal, so new constants go at the end. NetworkToUseType lists the same two names
     * in the opposite order, so ordinals of the two enums are not interchangeable.
     */
    public enum AutomaticUpdateType {
        OWN_OPERATOR_ONLY, ALL_OPERATORS, NEVER,
    }

    /**
     * Stored by ordinal in BROWSER_PLUGIN; reordering changes the meaning of stored rows.
     */
    public enum BrowserPluginMode {
        DISABLED,
        NATIVE,
        NOT_SUPPORTED
    }

    /**
     * Stored by ordinal in NETWORK_TO_USE; reordering changes the meaning of stored rows.
     */
    public enum NetworkToUseType {
        ALL_OPERATORS,
        OWN_OPERATOR_ONLY,
    }

    /** All settings keys used in DB */
    public enum Key implements EditableDBKey {
        /**
         * legacyName is the column name used before schema 9000000 and is only read while
         * upgrading; columnName is the current column. RESET_VALUES has no column and serves only
         * as the key that suppresses the change notification in updateSettings.
         */
        RESET_VALUES("reset", "c0"),
        /**
         * The table holds a single row with this id set to 1; every read takes the first row and
         * every write targets id 1.
         */
        SETTINGS_ROW_ID("settings_row_id", "c1"),
        ENABLE_BROWSING_PROTECTION("enable_browsing_protection", "c2"),
        AUTOMATIC_UPDATE_TYPE("automatic_update_type", "c3"),
        LICENSE_ACCEPTANCE("license_acceptance", "c4"),
        NETWORK_TO_USE("network_to_use", "c5"),
        LAST_UPDATE_DATE("last_update_date", "c6"),
        LAST_UPDATE_NTP_DATE("last_update_ntp_date", "c7"),
        LAST_ANTIVIRUS_DATABASE_UPDATE_DATE("last_db_update", "c8"),
        SCHEDULED_UPDATE_TIME("scheduled_update_time", "c9"),
        SCHEDULED_PROMOTION_TIME("scheduled_promotion_time", "c10"),
        LONG_SUBSCRIPTION_NUMBER("long_subscription_number", "c11"),
        PENDING_UPDATE("pending_update", "c12"),
        SOFTWARE_UPDATE_PACKAGE_PATH("software_update_package_path", "c13"),
        LAST_FULL_SCAN_DATE("last_full_scan_date", "c16"),
        VIRUS_SCAN_UPON_INSTALLATION("virus_scan_upon_installation", "c17"),
        VIRUS_SCAN_UPON_STORAGE_MOUNTED("virus_scan_upon_storage_mounted", "c18"),
        SDCARD_CONTAINS_INFECTIONS("sdcard_contains_infections", "c19"),
        SCHEDULED_SCAN("scheduled_scan", "c20"),
        SCAN_FREQUENCY("scan_frequency", "c21"),
        SCAN_DAY("scan_day", "c22"),
        SCAN_TIME("scan_time", "c23"),
        PENDING_SMS_REGISTRATION_ACTION("pending_sms_registration_action", "c24"),
        PENDING_SMS_REGISTRATION_ACTION_DISMISSAL_COUNT("pending_sms_registration_action_dismissal_count", "c25"),
        PROMOTION_MESSAGE_URL_LAUNCHED("promotion_message_url_launched", "c26"),
        SHARED_MASTER_PASSWORD("shared_master_password", "c27"),
        INFECTION_STATUS("infection_status", "c29"),
        SMS_CONFIRMED_SUBSCRIPTION_PENDING_REQUEST("sms_confirmed_subscription_pending_request", "c30"),
        DEVICE_ADMIN_SHOWN_AFTER_ACTIVATION("device_admin_shown_after_activation", "c31"),
        ANTI_THEFT_SETUP_SHOWN_AFTER_ACTIVATION("anti_theft_setup_shown_after_activation", "c32"),
        REMOTE_SETTING_FILE_VERSION("remote_setting_file_version", "c33"),
        SHARED_MASTER_PASSWORD_TYPE("share_master_password_type", "c35"),
        SHARED_MASTER_PASSWORD_SALT("share_master_password_salt", "c36"),
        GCM_CLIENT_ID("gcm_client_id", "c37"),
        GCM_REGISTRATION_APP_VERSION("gcm_registration_app_version", "c38"),
        APP_VERSION("app_version", "c39"),
        BROWSER_PLUGIN("browser_plugin", "c40"),
        SCAN_STARTED("scan_started", "c41"),
        /**
         * From here on the legacy name equals the column name, so the upgrade mapping leaves these
         * keys unchanged.
         */
        DOLPHIN_ADDON_ENABLED("c42", "c42"),
        EMAIL_ADDRESS("c43", "c43"),
        TRACKING_ALLOWED("c44", "c44"),
        RATE_AND_REVIEW_REQUEST_STATUS("c45", "c45"),
        IS_BOOT_SCAN_ENABLED("c46", "c46"),
        SAFE_ACTIVATION_CODE("c47", "c47"),
        SAFE_USER_UUID("c48", "c48"),
        EXPIRED_DIALOG_LAST_SHOWN_DATE("c49", "c49"),
        LAST_KNOWN_OS_API_VERSION("c50", "c50"),
        SHOW_APP_NOTIFICATIONS("c51", "c51"),
        UI_LAUNCHED_ON_EXPIRATION_COUNT("c52", "c52"),
        SHOW_WIFI_WARN_NOTIFICATION("c53", "c53"),

        ;

        @SuppressWarnings("serial")
        static public ArrayList<String> encryptedKeys = new ArrayList<String>() {
            {
                add(Key.EMAIL_ADDRESS.columnName);
                add(Key.LONG_SUBSCRIPTION_NUMBER.columnName);
            }
        };

        private final String legacyName;
        public final String columnName;

        Key(String legacyName, String columnName) {
            this.legacyName = legacyName;
            this.columnName = columnName;
        }

        /**
         * Every key reports the table name; getKeyGroup gives the column.
         */
        @Override
        public final String getKeyName() {
            return "settings";
        }

        @Override
        public final String getKeyGroup() {
            return columnName;
        }

        /**
         * Returns null for a name no Key has, which the upgrade uses to drop unknown columns.
         * Legacy names must be unique, since the first match wins.
         */
        public static String findColumnByLegacyName(String legacyName) {
            for (Key s : Key.values()) {
                if (s.legacyName.equals(legacyName)) {
                    return s.columnName;
                }
            }

            return null;
        }
    }

    @Override
    public final void initDatabase() {
        dbHelper = new SettingsDbHelper((MobileSecurityApplication) MobileSecurityApplication.getInstance(), DATABASE_NAME);
    }

    @Override
    public final void onSettingChanged(EditableDBKey key) {
        // instanceof also rejects null, so only this class's Key values are passed on.
        if ((key == null) || !(key instanceof ApplicationSettings.Key)) {
            return;
        }
        ApplicationSettingsNotifier.getInstance().notifySettingChanged((ApplicationSettings.Key) key);
    }

    /**
     * Non-static so it can reach ApplicationSettings.this for settingHelper. Its constructor also
     * fills the static defaults used by the getters and by buildDefaultValues.
     */
    class SettingsDbHelper extends SQLiteOpenHelper {
        private ApplicationSettings settings;

        /**
         * Written only by onUpgrade and read from other threads through isUpgraded, hence
         * volatile.
         */
        private volatile boolean upgraded = false;

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTable(db);
            if (settings.settingHelper != null) {
                settings.settingHelper.createTable(db);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Order matters here: backupTableRow drops the old table, createTable then builds the
            // current schema with a fresh default row, and only after that are the saved values
            // written back over it. SQLiteOpenHelper runs onUpgrade inside a transaction, so an
            // exception anywhere here rolls back the rename and drop as well.
            ContentValues values = backupTableRow(db, "settings", "backup_settings");
            createTable(db);

            // For databases at 9000000 or newer the saved values already use current column names
            // and are written back as read; only older ones go through the mapping below.
            ContentValues updated = values;

            // Uses legacy names because the mapping to current column names happens further down;
            // a key put under a current name here would be dropped by that mapping.
            if (oldVersion < 8000001) {
                // Use the last update date also as antivirus database update date
                Long value = values.getAsLong(Key.LAST_UPDATE_DATE.legacyName);
                values.put(Key.LAST_ANTIVIRUS_DATABASE_UPDATE_DATE.legacyName, value);
            }

            if (oldVersion < 9000000) {
                // Restore to false
                values.put(Key.LICENSE_ACCEPTANCE.legacyName, 0);
            }

            // Must stay the same threshold as the mapping condition, since the defaults below are
            // put under legacy names and only reach the new table through that mapping.
            if (oldVersion < 9000000) {
                // Insert default values for the newer settings
                values.put(Key.BROWSER_PLUGIN.legacyName, browserPluginMode.ordinal());
                values.put(Key.SCAN_STARTED.legacyName, false);
                values.put(Key.DOLPHIN_ADDON_ENABLED.legacyName, dolphinAddonEnabled ? 1 : 0);

                // Map the legacy column names to the current ones; unknown settings are ignored
                updated = new ContentValues();
                // Every value becomes a string (null stays null), the same form backupTableRow
                // produced. Entries with no matching Key are dropped here.
                for (Map.Entry<String, Object> entry : values.valueSet()) {
                    String key = Key.findColumnByLegacyName(entry.getKey().toString());
                    if (key != null) {
                        Object value = entry.getValue();
                        String strValue = null;
                        if (value != null) {
                            strValue = value.toString();
                        }
                        // Encrypted columns are encrypted here so that readString can decrypt
                        // them, the same as a value written through writeString.
                        if (Key.encryptedKeys.contains(key)) {
                            strValue = dataEncryptor.encrypt(strValue);
                        }
                        updated.put(key, strValue);
                    }
                }
            }

            // Runs on the mapped values because randomizeDefaultScanTime looks up current column
            // names; moving it before the mapping would find no scan keys in old databases.
            if (oldVersion < 15400000) {
                randomizeDefaultScanTime(updated);
            }

            // Only columns that exist in the new table are copied, so a saved value whose column
            // the schema no longer has is dropped without an error.
            updateMatchingColumns(db, "settings", Key.SETTINGS_ROW_ID.columnName + "=1", updated);

            DatabaseUtilities.dropTable(db, "android_market_settings");

            // Runs after the settings row has been restored, so the hook sees the migrated values.
            if (settings.settingHelper != null) {
                settings.settingHelper.checkTable(db);
            }
            // Set last, so it stays false if any step above throws.
            upgraded = true;
        }

        /**
         * Updates table's rows (all or selected by whereClause) with values provided in <code>values</code> param.
         * 
         * @param db
         *            Database to update
         * @param tableName
         *            Table to update
         * @param whereClause
         *            Optional WHERE clause
         * @param values
         *            Values to update rows with
         * @return <i>true</i> when some row was updated
         */
        private boolean updateMatchingColumns(SQLiteDatabase db, String tableName, String whereClause, ContentValues values) {
            Cursor cursor = null;
            try {
                // The query is only used to learn the table's current columns and whether it has a
                // row; an empty table updates nothing and returns false.
                cursor = db.query(tableName, null, null, null, null, null, null);
                if (!cursor.moveToFirst()) {
                    return false;
                }

                ContentValues updateValues = new ContentValues();
                for (String column : cursor.getColumnNames()) {
                    if (values.containsKey(column)) {
                        // Values are passed on as strings; SQLite's INTEGER affinity stores a
                        // numeric string such as "1" as the integer 1.
                        updateValues.put(column, values.getAsString(column));
                    }
                }

                if (updateValues.size() == 0) {
                    return false;
                }
                int tuples = db.update(tableName, updateValues, whereClause, null);
                return (tuples != 0);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        /**
         * Renames the source table, reads its first row and drops the renamed table.
         * 
         * @return First row values in <code>ContentValues</code> format
         */
        private ContentValues backupTableRow(SQLiteDatabase db, String srcTableName, String dstTableName) {
            // After this call the source table no longer exists, and the caller must recreate it.
            // Only the first row is kept; any further rows are discarded. Every value is read as a
            // string, so an integer 1 comes back as "1".
            db.execSQL("ALTER TABLE " + srcTableName + " RENAME TO " + dstTableName);

            Cursor cursor = null;
            ContentValues values = new ContentValues();
            try {
                cursor = db.query(dstTableName, null, null, null, null, null, null);
                if ((cursor != null) && cursor.moveToFirst()) {
                    int count = cursor.getColumnCount();
                    for (int i = 0; i < count; i++) {
                        values.put(cursor.getColumnName(i), cursor.getString(i));
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            db.execSQL("DROP TABLE IF EXISTS " + dstTableName);
            return values;
        }

        SettingsDbHelper(MobileSecurityApplication context, String dbName) {
            // The schema version is 15400000. onUpgrade compares oldVersion against lower
            // thresholds, so a schema change needs a higher number here plus a matching step
            // there.
            super(context, dbName, null, 15400000);
            settings = ApplicationSettings.this;

            // Store default settings information
            networkToUse = NetworkToUseType.values()[context.getResources().getInteger(R.integer.default_network_to_use)];
            browsingProtectionEnabled = context.getResources().getBoolean(R.bool.default_browsing_protection_enabled);
            automaticUpdateType = AutomaticUpdateType.values()[context.getResources().getInteger(R.integer.default_automatic_update_type)];
            virusScanUponInstallation = context.getResources().getBoolean(R.bool.default_scan_upon_installation);
            virusScanUponStorageMounted = context.getResources().getBoolean(R.bool.default_scan_upon_storage_mounted);
        }

        /**
         * Call only when the settings table does not exist yet: with IF NOT EXISTS an existing
         * table is kept, the insert of row 1 then conflicts, and the exception below is thrown.
         */
        private void createTable(SQLiteDatabase db) {
            // Every NOT NULL column here needs a value in buildDefaultValues, or the default
            // insert fails and the database cannot be created or upgraded.
            String sql = "CREATE TABLE IF NOT EXISTS settings ("
                    + (Key.SETTINGS_ROW_ID.columnName + " INTEGER PRIMARY KEY ASC,") + (Key.AUTOMATIC_UPDATE_TYPE.columnName + " INTEGER NOT NULL,")
                    + (Key.PENDING_UPDATE.columnName + " INTEGER NOT NULL,") + (Key.LICENSE_ACCEPTANCE.columnName + " INTEGER NOT NULL,")
                    + (Key.NETWORK_TO_USE.columnName + " INTEGER NOT NULL,") + (Key.LAST_UPDATE_DATE.columnName + " INTEGER NOT NULL,")
                    + (Key.SCHEDULED_UPDATE_TIME.columnName + " INTEGER NOT NULL,") + (Key.SCHEDULED_PROMOTION_TIME.columnName + " INTEGER NOT NULL,")
                    + (Key.SOFTWARE_UPDATE_PACKAGE_PATH.columnName + " TEXT,") + (Key.LONG_SUBSCRIPTION_NUMBER.columnName + " TEXT,")
                    + (Key.LAST_FULL_SCAN_DATE.columnName + " TEXT,")
                    + (Key.VIRUS_SCAN_UPON_INSTALLATION.columnName + " INTEGER NOT NULL,")
                    + (Key.VIRUS_SCAN_UPON_STORAGE_MOUNTED.columnName + " INTEGER NOT NULL,")
                    + (Key.SDCARD_CONTAINS_INFECTIONS.columnName + " INTEGER NOT NULL,")
                    + (Key.SMS_CONFIRMED_SUBSCRIPTION_PENDING_REQUEST.columnName + " INTEGER NOT NULL,")
                    + (Key.PENDING_SMS_REGISTRATION_ACTION.columnName + " INTEGER NOT NULL,")
                    + (Key.PENDING_SMS_REGISTRATION_ACTION_DISMISSAL_COUNT.columnName + " INTEGER NOT NULL,")
                    + (Key.PROMOTION_MESSAGE_URL_LAUNCHED.columnName + " INTEGER NOT NULL,")
                    + (Key.SHARED_MASTER_PASSWORD.columnName + " TEXT,") + (Key.LAST_UPDATE_NTP_DATE.columnName + " INTEGER NOT NULL,")
                    + (Key.SCHEDULED_SCAN.columnName + " INTEGER NOT NULL,") + (Key.SCAN_FREQUENCY.columnName + " INTEGER NOT NULL,")
                    + (Key.SCAN_DAY.columnName + " INTEGER NOT NULL,") + (Key.SCAN_TIME.columnName + " TEXT,")
                    + (Key.INFECTION_STATUS.columnName + " INTEGER NOT NULL,")
                    + (Key.LAST_ANTIVIRUS_DATABASE_UPDATE_DATE.columnName + " INTEGER NOT NULL,")
                    + (Key.DEVICE_ADMIN_SHOWN_AFTER_ACTIVATION.columnName + " INTEGER NOT NULL,")
                    + (Key.ANTI_THEFT_SETUP_SHOWN_AFTER_ACTIVATION.columnName + " INTEGER NOT NULL,")
                    + (Key.ENABLE_BROWSING_PROTECTION.columnName + " INTEGER NOT NULL,")
                    + (Key.REMOTE_SETTING_FILE_VERSION.columnName + " TEXT,")
                    + (Key.SHARED_MASTER_PASSWORD_TYPE.columnName + " INTEGER NOT NULL,")
                    + (Key.SHARED_MASTER_PASSWORD_SALT.columnName + " TEXT,") + (Key.GCM_CLIENT_ID.columnName + " TEXT,")
                    + (Key.GCM_REGISTRATION_APP_VERSION.columnName + " TEXT,") + (Key.APP_VERSION.columnName + " INTEGER NOT NULL,")
                    + (Key.BROWSER_PLUGIN.columnName + " INTEGER NOT NULL,") + (Key.SCAN_STARTED.columnName + " INTEGER NOT NULL,")
                    + (Key.DOLPHIN_ADDON_ENABLED.columnName + " INTEGER NOT NULL,") + (Key.EMAIL_ADDRESS.columnName + " TEXT,")
                    + (Key.TRACKING_ALLOWED.columnName + " INTEGER NOT NULL,")
                    + (Key.RATE_AND_REVIEW_REQUEST_STATUS.columnName + " INTEGER NOT NULL,")
                    + (Key.IS_BOOT_SCAN_ENABLED.columnName + " INTEGER NOT NULL,") + (Key.SAFE_ACTIVATION_CODE.columnName + " TEXT,")
                    + (Key.SAFE_USER_UUID.columnName + " TEXT,") + (Key.EXPIRED_DIALOG_LAST_SHOWN_DATE.columnName + " INTEGER NOT NULL,")
                    + (Key.LAST_KNOWN_OS_API_VERSION.columnName + " INTEGER NOT NULL,") + (Key.SHOW_APP_NOTIFICATIONS.columnName + " INTEGER NOT NULL,")
                    + (Key.UI_LAUNCHED_ON_EXPIRATION_COUNT.columnName + " INTEGER NOT NULL,")
                    + (Key.SHOW_WIFI_WARN_NOTIFICATION.columnName + " INTEGER NOT NULL") + ");";

            db.execSQL(sql);
            long id = db.insert("settings", null, buildDefaultValues());
            // insert reports failure as -1 rather than throwing; turning it into an exception
            // makes opening fail, and in onUpgrade it rolls back the whole upgrade.
            if (-1 == id) {
                throw new SQLiteException();
            }
        }
    }

    public static synchronized ApplicationSettings getInstance() {
        if (instance == null) {
            instance = new ApplicationSettings();
        }
        return instance;
    }

    private ApplicationSettings() {
        // The application's encryptor must exist before the first getInstance call.
        dataEncryptor = ((MobileSecurityApplication) MobileSecurityApplication.getInstance()).dataEncryptor;
    }

    /**
     * Returns true when the settings database was upgraded.
     */
    public final synchronized boolean isUpgraded() {
        // The database is opened lazily, so this stays false until the first read or write has run
        // onUpgrade, even when an upgrade is pending.
        return ((SettingsDbHelper) dbHelper).upgraded;
    }

    /**
     * Reads integer value associated with key.
     * 
     * @param key
     *            SettingsDB key for integer column
     * @return Integer value corresponding to key in SettingDB or NULL if no such key in the DB
     */
    public final synchronized Integer readInt(Key key) {
        Cursor cursor = queryColumn(key);
        Integer value = null;

        if (cursor != null) {
            value = cursor.getInt(0);
            cursor.close();
        }

        return value;
    }

    /**
     * Assigns int value to given key.
     * 
     * @param key
     *            SettingsDB key for integer column
     * @param value
     *            Integer value
     * @return TRUE when value was assigned successfully
     */
    public final synchronized boolean writeInt(Key key, int value) {
        ContentValues values = new ContentValues();
        values.put(key.columnName, value);
        return updateSettings(key, values);
    }

    /**
     * Reads boolean value associated with key.
     * 
     * @param key
     *            SettingsDB key for boolean column
     * @return Boolean value corresponding to key in SettingDB or NULL if no such key in the DB
     */
    public final synchronized Boolean readBoolean(Key key) {
        Cursor cursor = queryColumn(key);
        Boolean value = null;

        if (cursor != null) {
            int ivalue = cursor.getInt(0);
            cursor.close();
            // Anything other than 0 or 1, such as 2, gives null, so the OrDefault readers fall
            // back to their default.
            if (ivalue >= 0 && ivalue <= 1) {
                value = (ivalue == 1);
            }
        }

        return value;
    }

    /**
     * Assigns boolean value to given key.
     * 
     * @param key
     *            SettingsDB key for boolean column
     * @param value
     *            Boolean value
     * @return TRUE when value was assigned successfully
     */
    public final synchronized boolean writeBoolean(Key key, boolean value) {
        ContentValues values = new ContentValues();
        values.put(key.columnName, value ? 1 : 0);
        return updateSettings(key, values);
    }

    /**
     * Reads date value associated with key.
     * 
     * @param key
     *            SettingsDB key for date column
     * @return Date value corresponding to key in SettingDB or NULL if no such key in the DB
     */
    public final synchronized Date readDate(Key key) {
        Cursor cursor = queryColumn(key);
        Date value = null;

        if (cursor != null) {
            // Stored as milliseconds since the epoch; 0 is EPOCH.
            value = new Date(cursor.getLong(0));
            cursor.close();
        }

        return value;
    }

    /**
     * Assigns Date value to given key.
     * 
     * @param key
     *            SettingsDB key for date column
     * @param value
     *            Date value
     * @return TRUE when value was assigned successfully
     */
    public final synchronized boolean writeDate(Key key, Date value) {
        ContentValues values = new ContentValues();
        // value must not be null.
        values.put(key.columnName, value.getTime());
        return updateSettings(key, values);
    }

    /**
     * Reads String value associated with key.
     * 
     * @param key
     *            SettingsDB key for text column
     * @return String value corresponding to key in SettingDB or NULL if no such key in the DB
     */
    public final synchronized String readString(Key key) {
        Cursor cursor = queryColumn(key);
        String value = null;

        if (cursor != null) {
            value = cursor.getString(0);
            if (Key.encryptedKeys.contains(key.columnName)) {
                value = dataEncryptor.decrypt(value);
            }

            cursor.close();
        }

        return value;
    }

    /**
     * Assigns String value to given key.
     * 
     * @param key
     *            SettingsDB key for text column
     * @param value
     *            String value
     * @return TRUE when value was assigned successfully
     */
    public final synchronized boolean writeString(Key key, String value) {
        // Encrypting here keeps listed columns readable through readString; writing such a column
        // through writeInt or a raw update would store plaintext.
        boolean isEncryptedColumn = Key.encryptedKeys.contains(key.columnName);
        ContentValues values = new ContentValues();
        values.put(key.columnName, (isEncryptedColumn) ? dataEncryptor.encrypt(value) : value);
        return updateSettings(key, values);
    }

    // Helper getters with defaults

    /**
     * Reads Integer setting value with default value fallback.
     * 
     * @param key
     *            SettingsDB key for int column
     * @param defaultValue
     *            Value returned when key was not found in the SettingsDB
     * @return Non-null Integer value
     */
    private synchronized Integer readIntOrDefault(Key key, Integer defaultValue) {
        Integer value = readInt(key);
        return (value != null) ? value : defaultValue;
    }

    /**
     * Reads Boolean setting value with default value fallback.
     * 
     * @param key
     *            SettingsDB key for boolean column
     * @param defaultValue
     *            TRUE/FALSE value returned when key was not found in the SettingsDB
     * @return Non-null Boolean value
     */
    private synchronized Boolean readBooleanOrDefault(Key key, Boolean defaultValue) {
        Boolean value = readBoolean(key);
        return (value != null) ? value : defaultValue;
    }

    /**
     * Reads String setting value with default value fallback. If returned String is NULL, caller should verify that desired value is not
     * saved to SettingsDB.
     * 
     * @param key
     *            SettingsDB key for text column
     * @param defaultValue
     *            Value returned when key was not found in the SettingsDB
     * @return NULL only if default value parameter was NULL.
     */
    private synchronized String readStringOrDefault(Key key, String defaultValue) {
        String value = readString(key);
        return (value != null) ? value : defaultValue;
    }

    /**
     * Reads a Date setting value with default value fallback.
     * 
     * @param key
     *            SettingsDB key for date column
     * @param defaultValue
     *            Value returned when key was not found in the SettingsDB
     * @return Non-null Date value
     */
    private synchronized Date readDateOrDefault(Key key, Date defaultValue) {
        // Falls back only when no row can be read, not when the stored value is NULL, and it reads
        // the column directly rather than through readDate.
        Date value = defaultValue;

        Cursor cursor = queryColumn(key);
        if (cursor != null) {
            value = new Date(cursor.getLong(0));
            cursor.close();
        }

        return value;
    }

    /**
     * Sets the specific boolean setting to a given value
     * 
     * @return TRUE on successful save
     */
    public final synchronized boolean setBooleanSetting(Key key, boolean enabled) {
        return writeBoolean(key, enabled);
    }

    public final synchronized boolean isBrowsingProtectionEnabled() {
        // Transform returned Boolean to absolute true/false
        return readBooleanOrDefault(Key.ENABLE_BROWSING_PROTECTION, browsingProtectionEnabled);
    }

    public final synchronized boolean setBrowsingProtectionEnabled(boolean enabled) {
        return writeBoolean(Key.ENABLE_BROWSING_PROTECTION, enabled);
    }

    public final synchronized boolean isScanStarted() {
        // Transform returned Boolean to absolute true/false
        return readBooleanOrDefault(Key.SCAN_STARTED, false);
    }

    public final synchronized Date getLastFullScanDate() {
        return readDateOrDefault(Key.LAST_FULL_SCAN_DATE, defaultLastFullScanDate);
    }

    public final synchronized boolean setLastFullScanDate(Date lastFullScanDate) {
        ContentValues values = new ContentValues();
        values.put(Key.LAST_FULL_SCAN_DATE.columnName, lastFullScanDate.getTime());
        return updateSettings(Key.LAST_FULL_SCAN_DATE, values);
    }

    public final synchronized boolean isVirusScanUponStorageMounted() {
        return readBooleanOrDefault(Key.VIRUS_SCAN_UPON_STORAGE_MOUNTED, virusScanUponStorageMounted);
    }

    public final synchronized boolean setVirusScanUponStorageMounted(boolean enabled) {
        return writeBoolean(Key.VIRUS_SCAN_UPON_STORAGE_MOUNTED, enabled);
    }

    public final synchronized boolean isVirusScanUponInstallation() {
        return readBooleanOrDefault(Key.VIRUS_SCAN_UPON_INSTALLATION, virusScanUponInstallation);
    }

    public final synchronized boolean setVirusScanUponInstallation(boolean enabled) {
        return writeBoolean(Key.VIRUS_SCAN_UPON_INSTALLATION, enabled);
    }

    public final synchronized AutomaticUpdateType getAutomaticUpdateType() {
        // The stored ordinal indexes values(), so a stored number outside the enum's range throws
        // instead of falling back.
        Integer value = readIntOrDefault(Key.AUTOMATIC_UPDATE_TYPE, automaticUpdateType.ordinal());
        return AutomaticUpdateType.values()[value];
    }

    public final synchronized boolean setAutomaticUpdateType(AutomaticUpdateType type) {
        return writeInt(Key.AUTOMATIC_UPDATE_TYPE, type.ordinal());
    }

    public final synchronized boolean markDeviceAdminShownAfterActivation() {
        return writeBoolean(Key.DEVICE_ADMIN_SHOWN_AFTER_ACTIVATION, true);
    }

    public final synchronized boolean clearDeviceAdminShownAfterActivation() {
        return writeBoolean(Key.DEVICE_ADMIN_SHOWN_AFTER_ACTIVATION, false);
    }

    public final synchronized boolean markAntiTheftSetupShownAfterActivation() {
        return writeBoolean(Key.ANTI_THEFT_SETUP_SHOWN_AFTER_ACTIVATION, true);
    }

    public final synchronized boolean clearAntiTheftSetupShownAfterActivation() {
        return writeBoolean(Key.ANTI_THEFT_SETUP_SHOWN_AFTER_ACTIVATION, false);
    }

    public final synchronized boolean setPendingUpdate(int updateId) {
        return writeInt(Key.PENDING_UPDATE, updateId);
    }

    public final synchronized int getPendingUpdate() {
        return readIntOrDefault(Key.PENDING_UPDATE, 0);
    }

    public final synchronized boolean isLicenseAccepted() {
        return readBooleanOrDefault(Key.LICENSE_ACCEPTANCE, false);
    }

    public final synchronized boolean acceptLicense() {
        return writeBoolean(Key.LICENSE_ACCEPTANCE, true);
    }

    public final synchronized NetworkToUseType getNetworkToUse() {
        Integer value = readIntOrDefault(Key.NETWORK_TO_USE, networkToUse.ordinal());
        return NetworkToUseType.values()[value];
    }

    public final synchronized Date getLastUpdateDate() {
        return readDateOrDefault(Key.LAST_UPDATE_DATE, defaultLastUpdateDate);
    }

    public final synchronized boolean setLastUpdateDate(Date date) {
        ContentValues values = new ContentValues();
        values.put(Key.LAST_UPDATE_DATE.columnName, date.getTime());
        return updateSettings(Key.LAST_UPDATE_DATE, values);
    }

    public final synchronized Date getScheduledUpdateTime() {
        return readDateOrDefault(Key.SCHEDULED_UPDATE_TIME, defaultScheduledUpdateTime);
    }

    public final synchronized Date getScheduledPromotionTime() {
        return readDateOrDefault(Key.SCHEDULED_PROMOTION_TIME, defaultScheduledPromotionTime);
    }

    public final synchronized boolean setScheduledPromotionTime(Date date) {
        ContentValues values = new ContentValues();
        values.put(Key.SCHEDULED_PROMOTION_TIME.columnName, date.getTime());
        return updateSettings(Key.SCHEDULED_PROMOTION_TIME, values);
    }

    public final synchronized boolean setScheduledUpdateTime(long scheduledUpdateTime) {
        ContentValues values = new ContentValues();
        values.put(Key.SCHEDULED_UPDATE_TIME.columnName, scheduledUpdateTime);
        return updateSettings(Key.SCHEDULED_UPDATE_TIME, values);
    }

    public final synchronized boolean setLongSubscriptionNumber(String longSubscriptionNumber) {
        return writeString(Key.LONG_SUBSCRIPTION_NUMBER, longSubscriptionNumber);
    }

    public final synchronized boolean setRemoteSettingFileVersion(String version) {
        return writeString(Key.REMOTE_SETTING_FILE_VERSION, version);
    }

    public final synchronized String getRemoteSettingFileVersion() {
        return readStringOrDefault(Key.REMOTE_SETTING_FILE_VERSION, null);
    }

    public final synchronized String getSoftwareUpdatePackagePath() {
        return readStringOrDefault(Key.SOFTWARE_UPDATE_PACKAGE_PATH, "");
    }

    public final synchronized boolean setSoftwareUpdatePackagePath(String path) {
        return writeString(Key.SOFTWARE_UPDATE_PACKAGE_PATH, path);
    }

    public final synchronized int getSmsConfirmedSubscriptionPendingRequest() {
        return readIntOrDefault(Key.SMS_CONFIRMED_SUBSCRIPTION_PENDING_REQUEST, 0);
    }

    public final synchronized boolean setSmsConfirmedSubscriptionPendingRequest(int smsConfirmedSubscriptionPendingRequest) {
        return writeInt(Key.SMS_CONFIRMED_SUBSCRIPTION_PENDING_REQUEST, smsConfirmedSubscriptionPendingRequest);
    }

    public final synchronized int getPendingSmsRegistrationAction() {
        return readIntOrDefault(Key.PENDING_SMS_REGISTRATION_ACTION, 0);
    }

    public final synchronized boolean setPendingSmsRegistrationAction(int pendingSmsRegistrationAction) {
        return writeInt(Key.PENDING_SMS_REGISTRATION_ACTION, pendingSmsRegistrationAction);
    }

    public final synchronized int getPendingSmsRegistrationActionDismissalCount() {
        return readIntOrDefault(Key.PENDING_SMS_REGISTRATION_ACTION_DISMISSAL_COUNT, 0);
    }

    public final synchronized boolean incrementPendingSmsRegistrationActionDismissalCount() {
        // The read and write run under the instance lock, so concurrent increments through this
        // class do not lose counts. The count starts from 0 when nothing can be read.
        int value = getPendingSmsRegistrationActionDismissalCount() + 1;
        return writeInt(Key.PENDING_SMS_REGISTRATION_ACTION_DISMISSAL_COUNT, value);
    }

    public final synchronized boolean resetPendingSmsRegistrationActionDismissalCount() {
        return writeInt(Key.PENDING_SMS_REGISTRATION_ACTION_DISMISSAL_COUNT, 0);
    }

    public final synchronized boolean isPromotionMessageUrlLaunched() {
        return readBooleanOrDefault(Key.PROMOTION_MESSAGE_URL_LAUNCHED, false);
    }

    public final synchronized boolean setPromotionMessageUrlLaunched(boolean promotionMessageUrlLaunched) {
        return writeBoolean(Key.PROMOTION_MESSAGE_URL_LAUNCHED, promotionMessageUrlLaunched);
    }

    /**
     * Returns the shared master password
     * 
     * @return The stored shared master password hash
     */
    final synchronized String getSharedMasterPassword() {
        return readStringOrDefault(Key.SHARED_MASTER_PASSWORD, null);
    }

    /**
     * Checks whether a shared master password is set
     * 
     * @return TRUE when a non-empty shared master password is stored
     */
    final synchronized boolean hasSharedMasterPassword() {
        String value = getSharedMasterPassword();
        return ((value != null) && (value.length() > 0));
    }

    /**
     * Stores the hash of the given master password and sets the password type to <code>PASSWORD_TYPE_DEFAULT</code>.
     * 
     * @param password
     *            Shared master password
     * @return TRUE when shared master password was saved to the DB
     */
    final synchronized boolean setSharedMasterPassword(String password) {
        ContentValues values = new ContentValues();
        // The password is trimmed before hashing, so " abc " and "abc" give the same hash; a null
        // password throws. The salt is left unchanged, and only SHARED_MASTER_PASSWORD is
        // notified, not the type.
        values.put(Key.SHARED_MASTER_PASSWORD.columnName, PasswordUtility.hashPassword(password.trim()));
        values.put(Key.SHARED_MASTER_PASSWORD_TYPE.columnName, SharedPasswordType.PASSWORD_TYPE_DEFAULT.ordinal());
        return updateSettings(Key.SHARED_MASTER_PASSWORD, values);
    }

    /**
     * Stores a hashed shared secret together with its salt and sets the password type to
     * <code>PASSWORD_TYPE_REMOTE_SETTINGS_FORMAT</code>.
     * 
     * @param sharedHashedPassword
     *            Hashed shared secret
     * @param sharedSecretSalt
     *            Shared secret salt if needed, null otherwise
     * @return TRUE when shared master password and its type were saved to SettingDB
     */
    public final synchronized boolean setSharedMasterPasswordWithSalt(String sharedHashedPassword, String sharedSecretSalt) {
        boolean result = false;
        ContentValues values = new ContentValues();
        try {
            values.put(Key.SHARED_MASTER_PASSWORD.columnName, sharedHashedPassword);
            values.put(Key.SHARED_MASTER_PASSWORD_SALT.columnName, sharedSecretSalt);
            values.put(Key.SHARED_MASTER_PASSWORD_TYPE.columnName, SharedPasswordType.PASSWORD_TYPE_REMOTE_SETTINGS_FORMAT.ordinal());
            result = updateSettings(Key.SHARED_MASTER_PASSWORD, values);
        } catch (Exception e) {
            // Any failure, including exceptions from the update, is reported as false.
            result = false;
        }
        return result;
    }

    /**
     * Checks whether the shared password is stored in the remote settings format.
     */
    final synchronized boolean isSharedMasterPasswordRemoteFormat() {
        Integer value = readInt(Key.SHARED_MASTER_PASSWORD_TYPE);

        // A missing or unreadable type counts as the default format.
        if (value != null) {
            return (value == SharedPasswordType.PASSWORD_TYPE_REMOTE_SETTINGS_FORMAT.ordinal());
        }

        return false;
    }

    /**
     * @return The shared secret salt used in shared secret hashing
     */
    final synchronized String getSharedMasterPasswordSalt() {
        return readString(Key.SHARED_MASTER_PASSWORD_SALT);
    }

    /**
     * Clears the shared master password, specifically sets it to NULL
     */
    final synchronized boolean clearSharedMasterPassword() {
        ContentValues values = new ContentValues();
        // Only the password is nulled; the type and salt remain, so
        // isSharedMasterPasswordRemoteFormat can still return true after clearing.
        values.putNull(Key.SHARED_MASTER_PASSWORD.columnName);
        return updateSettings(Key.SHARED_MASTER_PASSWORD, values);
    }

    /**
     * Checks whether scheduled scan is enabled or not
     */
    public final synchronized boolean isScheduledScan() {
        return readBooleanOrDefault(Key.SCHEDULED_SCAN, false);
    }

    /**
     * Sets the scheduled scan to the specific value
     * 
     * @param enabled
     *            TRUE for enabled scheduled scan
     * @return TRUE on successful save
     */
    public final synchronized boolean setScheduledScan(boolean enabled) {
        return writeBoolean(Key.SCHEDULED_SCAN, enabled);
    }

    public final synchronized int getScanFrequency() {
        // 2 and 6 must match buildDefaultValues and the checks in randomizeDefaultScanTime.
        return readIntOrDefault(Key.SCAN_FREQUENCY, 2);
    }

    public final synchronized boolean setScanFrequency(int frequency) {
        return writeInt(Key.SCAN_FREQUENCY, frequency);
    }

    public final synchronized int getScanDay() {
        return readIntOrDefault(Key.SCAN_DAY, 6);
    }

    public final synchronized boolean setScanDay(int day) {
        return writeInt(Key.SCAN_DAY, day);
    }

    public final synchronized String getScanTime() {
        return readString(Key.SCAN_TIME); // time is String in format HH:mm
    }

    public final synchronized boolean setScanTime(String scanTime) {
        return writeString(Key.SCAN_TIME, scanTime);
    }

    public final synchronized boolean getInfectionStatus() {
        return readBoolean(Key.INFECTION_STATUS);
    }

    public final synchronized boolean setInfectionStatus(boolean status) {
        return writeBoolean(Key.INFECTION_STATUS, status);
    }

    public final synchronized boolean setGcmClientId(String value) {
        return writeString(Key.GCM_CLIENT_ID, value);
    }

    public final synchronized String getGcmClientId() {
        return readStringOrDefault(Key.GCM_CLIENT_ID, null);
    }

    public final synchronized boolean setGcmRegistrationAppVersion(String value) {
        return writeString(Key.GCM_REGISTRATION_APP_VERSION, value);
    }

    public final synchronized String getGcmRegistrationAppVersion() {
        return readStringOrDefault(Key.GCM_REGISTRATION_APP_VERSION, null);
    }

    // Access by key, in the forms the callers use

    public final synchronized Integer get(Key key) {
        return readInt(key);
    }

    public final synchronized Integer getInteger(Key key) {
        return readInt(key);
    }

    public final synchronized boolean set(Key key, int value) {
        return writeInt(key, value);
    }

    public final synchronized boolean putInteger(Key key, int value) {
        return writeInt(key, value);
    }

    public final synchronized boolean setInteger(Key key, int value) {
        return writeInt(key, value);
    }

    public final synchronized boolean setIntSetting(Key key, int value) {
        return writeInt(key, value);
    }

    public final synchronized String getString(Key key) {
        return readString(key);
    }

    public final synchronized String getValue(Key key) {
        return readString(key);
    }

    public final synchronized String getSetting(Key key) {
        return readString(key);
    }

    public final synchronized boolean putString(Key key, String value) {
        return writeString(key, value);
    }

    public final synchronized boolean setString(Key key, String value) {
        return writeString(key, value);
    }

    /** A boolean that is not stored reads as false. */
    public final synchronized Boolean getBoolean(Key key) {
        return readBooleanOrDefault(key, false);
    }

    public final synchronized boolean getBooleanSetting(Key key) {
        return readBooleanOrDefault(key, false);
    }

    public final synchronized boolean isEnabled(Key key) {
        return readBooleanOrDefault(key, false);
    }

    public final synchronized boolean putBoolean(Key key, boolean value) {
        return writeBoolean(key, value);
    }

    public final synchronized boolean setBoolean(Key key, boolean value) {
        return writeBoolean(key, value);
    }

    public final synchronized Date getDate(Key key) {
        return readDateOrDefault(key, UNSET_DATE);
    }

    public final synchronized boolean putDate(Key key, Date value) {
        return writeDate(key, value);
    }

    /** Whether the user may change the setting (remote settings can lock it). */
    public final synchronized boolean isEditable(EditableDBKey key) {
        return readSetting(key);
    }

    /** Sets whether the user may change the setting. */
    public final synchronized boolean setSetting(Key key, boolean editable) {
        return writeSetting(key, editable);
    }

    // Dates of the licence check: the last check, and the time the next one is scheduled for

    public final synchronized boolean setLastCheckTime(Date date) {
        return setLastUpdateDate(date);
    }

    public final synchronized Date getLastUpdateCheck() {
        return getLastUpdateDate();
    }

    /** Unset until the first licence check has been stored. */
    public final synchronized Date getSavedDate() {
        return getLastUpdateDate();
    }

    public final synchronized Date getSettingDate() {
        return getLastUpdateDate();
    }

    public final synchronized Date getFirstDate() {
        return getLastUpdateDate();
    }

    /** The licence's expiry date from the stored info XML; unset before activation. */
    public final synchronized Date getExpiryDate() {
        return FsmsUpdateInformation.getInstance(MobileSecurityApplication.getInstance()).getUpdateDate();
    }

    public final synchronized Date getNextCheckDate() {
        return getScheduledUpdateTime();
    }

    public final synchronized boolean setNextUpdateTime(long time) {
        return setScheduledUpdateTime(time);
    }

    /** The updater's service type that waits for the network; 0 when none waits. */
    public final synchronized boolean setPendingServiceType(int type) {
        return setPendingUpdate(type);
    }

    public final synchronized int getUpdateMode() {
        return getPendingUpdate();
    }

    // Licence keys

    /** The key from an activation SMS, used by the next licence request. */
    public final synchronized boolean setActivationKey(String key) {
        return setLongSubscriptionNumber(key);
    }

    public final synchronized boolean setSubscriptionKey(String key) {
        return setLongSubscriptionNumber(key);
    }

    public final synchronized boolean isInitialSetupDone() {
        return isLicenseAccepted();
    }

    /** The splash may be skipped once the licence has been accepted. */
    public final synchronized boolean isSplashEnabled() {
        return isLicenseAccepted();
    }

    // SMS registration: the server's action (the info XML "smsact") and how often the user put it off

    public final synchronized int getRegistrationType() {
        return getPendingSmsRegistrationAction();
    }

    public final synchronized int getSimChangeRule() {
        return getPendingSmsRegistrationAction();
    }

    public final synchronized boolean setRetryInterval(int action) {
        return setPendingSmsRegistrationAction(action);
    }

    public final synchronized int getFailureCount() {
        return getPendingSmsRegistrationActionDismissalCount();
    }

    public final synchronized boolean clearRegistration() {
        return setPendingSmsRegistrationAction(0) && resetPendingSmsRegistrationActionDismissalCount();
    }

    public final synchronized boolean reset() {
        return clearRegistration();
    }

    // The pending request of an SMS-confirmed (continuous) subscription; 0 when none is pending

    public final synchronized int getContinuousSmsState() {
        return getSmsConfirmedSubscriptionPendingRequest();
    }

    public final synchronized int getUpdateState() {
        return getSmsConfirmedSubscriptionPendingRequest();
    }

    public final synchronized boolean setUpdateState(int state) {
        return setSmsConfirmedSubscriptionPendingRequest(state);
    }

    // Promotion messages

    public final synchronized Date getNextPromotionNotificationDate() {
        return getScheduledPromotionTime();
    }

    public final synchronized boolean setNextPromotionNotificationDate(Date date) {
        return setScheduledPromotionTime(date);
    }

    public final synchronized boolean setLastAttemptTime(Date date) {
        return setScheduledPromotionTime(date);
    }

    public final synchronized boolean setPromotionUrlOpened(boolean opened) {
        return setPromotionMessageUrlLaunched(opened);
    }

    /**
     * False when a new promotion feed is stored: its promotions are shown again, even after the
     * user opened an earlier one.
     */
    public final synchronized boolean setPromotionPending(boolean pending) {
        return setPromotionMessageUrlLaunched(pending && isPromotionMessageUrlLaunched());
    }

    /** No more promotion notifications once the user opened the promotion's page. */
    public final synchronized boolean isPromotionDisabled() {
        return isPromotionMessageUrlLaunched();
    }

    // Software update package

    public final synchronized String getSoftwareUpdatePath() {
        return getSoftwareUpdatePackagePath();
    }

    public final synchronized boolean setSoftwareUpdatePath(String path) {
        return setSoftwareUpdatePackagePath(path);
    }

    public final synchronized boolean setUpdateFilePath(String path) {
        return setSoftwareUpdatePackagePath(path);
    }

    // Remote settings file version

    public final synchronized String getStatus() {
        return getRemoteSettingFileVersion();
    }

    public final synchronized boolean setStatus(String version) {
        return setRemoteSettingFileVersion(version);
    }

    public final synchronized String getStoredValue() {
        return getRemoteSettingFileVersion();
    }

    // GCM registration

    public final synchronized String getGcmRegistrationId() {
        return getGcmClientId();
    }

    public final synchronized boolean setGcmRegistrationId(String id) {
        return setGcmClientId(id);
    }

    public final synchronized String getGcmRegisteredVersion() {
        return getGcmRegistrationAppVersion();
    }

    public final synchronized boolean setGcmRegisteredVersion(String version) {
        return setGcmRegistrationAppVersion(version);
    }

    // Shared master password

    public final synchronized boolean usesPbkdf2Hash() {
        return isSharedMasterPasswordRemoteFormat();
    }

    public final synchronized String getPasswordSalt() {
        return getSharedMasterPasswordSalt();
    }

    public final synchronized String getStoredPasswordHash() {
        return getSharedMasterPassword();
    }

    public final synchronized boolean isPasswordSet() {
        return hasSharedMasterPassword();
    }

    public final synchronized boolean clearPassword() {
        return clearSharedMasterPassword();
    }

    /** Clears the password only when the current one is given right. */
    public final synchronized boolean removePassword(String currentPassword) {
        return FSMSPasswordUtility.verifyPassword(currentPassword) && clearSharedMasterPassword();
    }

    /** Sets the new password when none is set or the current one is given right. */
    public final synchronized boolean changePassword(String currentPassword, String newPassword) {
        if (hasSharedMasterPassword() && !FSMSPasswordUtility.verifyPassword(currentPassword))
            return false;
        return setSharedMasterPassword(newPassword);
    }

    // Virus scan settings

    public final synchronized boolean isScheduledScanEnabled() {
        return isScheduledScan();
    }

    public final synchronized boolean setScheduledScanEnabled(boolean enabled) {
        return setScheduledScan(enabled);
    }

    public final synchronized int getFrequencyChoice() {
        return getScanFrequency();
    }

    public final synchronized int getWeekdayChoice() {
        return getScanDay();
    }

    public final synchronized AutomaticUpdateType getDisplayChoice() {
        return getAutomaticUpdateType();
    }

    public final synchronized boolean isOnInstallScanEnabled() {
        return isVirusScanUponInstallation();
    }

    public final synchronized boolean isSdCardScanEnabled() {
        return isVirusScanUponStorageMounted();
    }

    public final synchronized boolean isVirusScanOnStorageMounted() {
        return isVirusScanUponStorageMounted();
    }

    public final synchronized boolean setScanning(boolean scanning) {
        return writeBoolean(Key.SCAN_STARTED, scanning);
    }

    public final synchronized boolean setLastScanDate(Date date) {
        return setLastFullScanDate(date);
    }

    public final synchronized boolean setInfectionsFound(boolean found) {
        return setInfectionStatus(found);
    }

    public final synchronized boolean isInfectionStatusSet() {
        return getInfectionStatus();
    }

    public final synchronized Date getLastDatabaseUpdate() {
        return readDateOrDefault(Key.LAST_ANTIVIRUS_DATABASE_UPDATE_DATE, defaultAntivirusDbUpdateDate);
    }

    public final synchronized boolean isNeverUpdated() {
        return DateUtils.isUnset(getLastDatabaseUpdate());
    }

    public final synchronized boolean isNotificationEnabled() {
        return readBooleanOrDefault(Key.SHOW_APP_NOTIFICATIONS, true);
    }

    public final synchronized boolean isAntiVirusEnabled() {
        return isVirusScanUponInstallation();
    }

    public final synchronized boolean setAntiVirusScanEnabled(boolean enabled) {
        return setVirusScanUponInstallation(enabled);
    }

    public final synchronized boolean isRealTimeScanningEnabled() {
        return isVirusScanUponStorageMounted();
    }

    public final synchronized boolean setAntiVirusScanActive(boolean active) {
        return setVirusScanUponStorageMounted(active);
    }

    /** Anti-virus protection is switched on in the settings. */
    public final synchronized boolean isProtectionEnabled() {
        return isAntiVirusEnabled() && isRealTimeScanningEnabled();
    }

    /** Install-time scanning on or off (switched off while the device is wiped). */
    public final synchronized boolean setEnabledFlagA(boolean enabled) {
        return setVirusScanUponInstallation(enabled);
    }

    /** Scanning of mounted storage on or off (switched off while the device is wiped). */
    public final synchronized boolean setEnabledFlagB(boolean enabled) {
        return setVirusScanUponStorageMounted(enabled);
    }

    public final synchronized boolean setBrowsingEnabled(boolean enabled) {
        return setBrowsingProtectionEnabled(enabled);
    }

    // The settings row itself

    /** Reads always go to the database; this closes it so the next access opens the file anew. */
    public final synchronized void refresh() {
        dbHelper.close();
    }

    public final synchronized void commit() {
        dbHelper.close();
    }

    public final synchronized void resetCache() {
        resetToDefaults();
    }

    /** The provisioned activation takes the defaults, the licence accepted among them. */
    public final synchronized void applyDefaults() {
        acceptLicense();
    }

    /**
     * Returns a cursor already on the first row, or null; the caller must close it. SQL errors are
     * swallowed and give null, so readers fall back to defaults. Opening the database here may run
     * onCreate or onUpgrade.
     */
    private synchronized Cursor queryColumn(Key key) {
        Cursor ret = null;

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            ret = db.query("settings", new String[] { key.columnName }, null, null, null, null, null);

            if (!ret.moveToFirst()) {
                ret.close();
                ret = null;
            }
        } catch (SQLException e) // SQliteException
        {
        }

        return ret;
    }

    /**
     * Commits only when exactly one row (id 1) changed; otherwise the transaction is rolled back
     * and false is returned. SQL errors are swallowed.
     */
    private synchronized boolean updateSettings(Key key, ContentValues values) {
        int rowsUpdated = 0;
        SQLiteDatabase db = null;

        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();

            rowsUpdated = db.update("settings", values, Key.SETTINGS_ROW_ID.columnName + "=1", null);
            if (rowsUpdated == 1) {
                // Success
                db.setTransactionSuccessful();
            }
        } catch (SQLException e) {
        } // SQliteException
        finally {
            // getWritableDatabase can throw before beginTransaction, so endTransaction is only
            // called when a transaction is open.
            if ((db != null) && db.inTransaction()) {
                db.endTransaction();
            }
        }

        // Notify once the setting is updated in DB
        if ((rowsUpdated == 1) && (key != Key.RESET_VALUES)) {
            ApplicationSettingsNotifier.getInstance().notifySettingChanged(key);
        }

        return (rowsUpdated == 1);
    }

    /**
     * Must give a value for every NOT NULL column in createTable. Also used to overwrite row 1 on
     * reset, so it needs the static defaults from the helper constructor.
     */
    private ContentValues buildDefaultValues() {
        ContentValues values = new ContentValues();
        values.put(Key.SETTINGS_ROW_ID.columnName, 1L); // RowId 1
        values.put(Key.ENABLE_BROWSING_PROTECTION.columnName, browsingProtectionEnabled ? 1 : 0);
        values.put(Key.AUTOMATIC_UPDATE_TYPE.columnName, automaticUpdateType.ordinal());
        values.put(Key.PENDING_UPDATE.columnName, 0);
        values.put(Key.LICENSE_ACCEPTANCE.columnName, 0);
        values.put(Key.NETWORK_TO_USE.columnName, networkToUse.ordinal());
        values.put(Key.LAST_UPDATE_DATE.columnName, defaultLastUpdateDate.getTime());
        values.put(Key.SCHEDULED_UPDATE_TIME.columnName, defaultScheduledUpdateTime.getTime());
        values.put(Key.SCHEDULED_PROMOTION_TIME.columnName, defaultScheduledPromotionTime.getTime());
        values.put(Key.LONG_SUBSCRIPTION_NUMBER.columnName, dataEncryptor.encrypt(""));
        values.put(Key.SOFTWARE_UPDATE_PACKAGE_PATH.columnName, "");
        values.put(Key.LAST_FULL_SCAN_DATE.columnName, defaultLastFullScanDate.getTime());
        // A Boolean is bound as 1 or 0, the form readBoolean expects.
        values.put(Key.VIRUS_SCAN_UPON_INSTALLATION.columnName, virusScanUponInstallation);
        values.put(Key.VIRUS_SCAN_UPON_STORAGE_MOUNTED.columnName, virusScanUponStorageMounted);
        values.put(Key.SDCARD_CONTAINS_INFECTIONS.columnName, 0);
        values.put(Key.SMS_CONFIRMED_SUBSCRIPTION_PENDING_REQUEST.columnName, 0);
        values.put(Key.PENDING_SMS_REGISTRATION_ACTION.columnName, 0);
        values.put(Key.PENDING_SMS_REGISTRATION_ACTION_DISMISSAL_COUNT.columnName, 0);
        values.put(Key.PROMOTION_MESSAGE_URL_LAUNCHED.columnName, 0);
        values.put(Key.SHARED_MASTER_PASSWORD.columnName, (String) null);
        values.put(Key.LAST_UPDATE_NTP_DATE.columnName, defaultLastUpdateNtpDate.getTime());
        values.put(Key.SCHEDULED_SCAN.columnName, false);
        values.put(Key.SCAN_FREQUENCY.columnName, 2);
        values.put(Key.SCAN_DAY.columnName, 6);
        // Use the clock's fixed time when one is set, otherwise the current time
        FClock clock = FClock.getInstance();
        // The format gives hour and minute in the default time zone, e.g. 14:05. This is not the
        // "12:00" value that randomizeDefaultScanTime looks for, so new databases keep the
        // creation time.
        values.put(Key.SCAN_TIME.columnName, new SimpleDateFormat("HH:mm").format(clock.fixedTime != -1000L ? new Date(clock.fixedTime) : new Date()));
        values.put(Key.INFECTION_STATUS.columnName, 0);
        values.put(Key.LAST_ANTIVIRUS_DATABASE_UPDATE_DATE.columnName, defaultAntivirusDbUpdateDate.getTime());
        values.put(Key.DEVICE_ADMIN_SHOWN_AFTER_ACTIVATION.columnName, 0);
        values.put(Key.ANTI_THEFT_SETUP_SHOWN_AFTER_ACTIVATION.columnName, 0);
        values.put(Key.REMOTE_SETTING_FILE_VERSION.columnName, (String) null);

        values.put(Key.SHARED_MASTER_PASSWORD_TYPE.columnName, SharedPasswordType.PASSWORD_TYPE_DEFAULT.ordinal());
        values.put(Key.SHARED_MASTER_PASSWORD_SALT.columnName, (String) null);

        values.put(Key.GCM_CLIENT_ID.columnName, (String) null);
        values.put(Key.GCM_REGISTRATION_APP_VERSION.columnName, (String) null);
        values.put(Key.APP_VERSION.columnName, 0);

        values.put(Key.BROWSER_PLUGIN.columnName, browserPluginMode.ordinal());
        values.put(Key.SCAN_STARTED.columnName, 0);
        values.put(Key.DOLPHIN_ADDON_ENABLED.columnName, dolphinAddonEnabled ? 1 : 0);

        values.put(Key.EMAIL_ADDRESS.columnName, (String) null);
        values.put(Key.TRACKING_ALLOWED.columnName, 0);
        values.put(Key.RATE_AND_REVIEW_REQUEST_STATUS.columnName, 0);

        values.put(Key.IS_BOOT_SCAN_ENABLED.columnName, 0);
        values.put(Key.SAFE_ACTIVATION_CODE.columnName, (String) null);
        values.put(Key.SAFE_USER_UUID.columnName, (String) null);
        values.put(Key.EXPIRED_DIALOG_LAST_SHOWN_DATE.columnName, EPOCH.getTime());
        // Records the API level when the row is built; a reset overwrites it with the current
        // level.
        values.put(Key.LAST_KNOWN_OS_API_VERSION.columnName, Build.VERSION.SDK_INT);

        values.put(Key.SHOW_APP_NOTIFICATIONS.columnName, 1);
        values.put(Key.UI_LAUNCHED_ON_EXPIRATION_COUNT.columnName, 0);
        values.put(Key.SHOW_WIFI_WARN_NOTIFICATION.columnName, 1);
        return values;
    }

    /**
     * Reset all existing settings in the DB to reasonable defaults.
     */
    public final synchronized void resetToDefaults() {
        // Overwrites the whole row in one update, including license acceptance, password, salt and
        // stored ids. RESET_VALUES means no listener is notified, and SCAN_TIME becomes the
        // current time.
        updateSettings(Key.RESET_VALUES, buildDefaultValues());
    }

    /**
     * Randomizes the default scan time.
     * 
     * @param values
     *            Values to (optionally) randomize scan time in
     */
    static public void randomizeDefaultScanTime(ContentValues values) {
        // Values come from the backup as strings; getAsInteger parses "1" to 1. Without
        // SCHEDULED_SCAN nothing changes.
        if (!values.containsKey(Key.SCHEDULED_SCAN.columnName)) {
            return;
        }

        if (values.getAsInteger(Key.SCHEDULED_SCAN.columnName) == 1) {
            // Only randomize when the scan schedule still has its default values
            if ((values.getAsInteger(Key.SCAN_DAY.columnName) == 6) && (values.getAsInteger(Key.SCAN_FREQUENCY.columnName) == 2)
                    && (values.getAsString(Key.SCAN_TIME.columnName).equals("12:00"))) {
                // Pick a random time between 09:00 and 11:59
                Random random = new Random();
                int min = random.nextInt(60);
                // The hour is 9 plus 0 to 2 and the minute 0 to 59; e.g. draws of 2 and 7 give
                // hour 11, minute 7.
                String scanTime = DateUtils.formatHourMinute(9 + random.nextInt(3), min);
                values.put(Key.SCAN_TIME.columnName, scanTime);
            }
        } else {
            // Pick a random time in the same range
            Random random = new Random();
            // With scheduled scan off, any stored scan time is replaced, not only the default one.
            int min = random.nextInt(60);
            String scanTime = DateUtils.formatHourMinute(9 + random.nextInt(3), min);
            values.put(Key.SCAN_TIME.columnName, scanTime);
        }
    }
}
