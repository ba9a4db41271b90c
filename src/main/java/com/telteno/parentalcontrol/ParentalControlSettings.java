/*
 * Keeps parental control settings in a SQLite database with two tables that each get one row when
 * freshly created: "settings", holding a row id and the enabled flag, and "category_settings",
 * holding one 0/1 integer column per OrspCategory code. A lazily built singleton reads through
 * queryTable, which yields the first row or null, and writes through updateRows. Successful writes
 * other than resets are announced through ParentalControlSettingsNotifier. The inner
 * SettingsDbHelper creates both tables with default rows, and when the version rises it rebuilds
 * each table by renaming it to a backup, recreating it and copying matching columns back. While an
 * upgrade runs, the database field holds the upgrade's handle so the read and write helpers use it
 * instead of reopening the helper.
 */
package com.telteno.parentalcontrol;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.telteno.common.DatabaseUtilities;
import com.telteno.common.EditableSettingsDB;
import com.telteno.core.feature.parentalcontrol.IParentalControlSettings;
import com.telteno.core.feature.parentalcontrol.SettingChangedInfo;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.reputation.OrspCommon.OrspCategory;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Storage for ParentalControl settings.
 */
public class ParentalControlSettings extends EditableSettingsDB implements IParentalControlSettings {

    /**
     * Set once the resource default below has been read, so the resource lookup happens at most
     * once per process.
     */
    private static boolean defaultsLoaded = false;
    /**
     * Enabled value used when the settings row cannot be read, and the value written into new or
     * reset settings rows.
     */
    private static boolean defaultParentalControlEnabled = false;

    /**
     * Process-wide singleton, created on the first getInstance call.
     */
    private static ParentalControlSettings instance = null;

    /**
     * Non-null only while SettingsDbHelper.onUpgrade runs. It lets queryTable and updateRows use
     * the handle being upgraded, because asking the SQLiteOpenHelper for a database from inside
     * its own onUpgrade is rejected as a recursive open.
     */
    private SQLiteDatabase database;
    
    /**
     * Synchronized on the class so concurrent first calls cannot build two instances or read the
     * resource twice; MobileSecurityApplication.getInstance() must already be available.
     */
    public static synchronized ParentalControlSettings getInstance(){
        if (instance == null) {
        
            if (!defaultsLoaded) {
                defaultParentalControlEnabled = 
                    MobileSecurityApplication.getInstance().getResources().getBoolean(R.bool.parental_control_enabled);    
                defaultsLoaded = true;
            }
            
            instance = new ParentalControlSettings();
        }
        return instance;
    }
    
    private ParentalControlSettings() {
    }
    
    /**
     * Opens the helper on the application context with a fixed file name; the table creation and
     * upgrade logic lives in SettingsDbHelper.
     */
    @Override
    public final void initDatabase() {
        dbHelper = new SettingsDbHelper(MobileSecurityApplication.getInstance(), "ParentalControlSettings.db");
    }

    @Override
    public final void onSettingChanged(final EditableSettingsDB.EditableDBKey key) {
        // Only keys of this class's Key enum are forwarded; other key types and null are ignored,
        // and no category is attached.
        if (key != null && key instanceof Key) {
            SettingChangedInfo info = new SettingChangedInfo((Key) key, null);
            ParentalControlSettingsNotifier.getInstance().notifySettingChanged(info);
        }
    }
    
    /**
     * Delegates to the superclass writer while holding this object's lock, like the other public
     * accessors.
     */
    public synchronized final boolean setBooleanSetting(final Key name, final boolean value) {
        return super.writeSetting(name, value);
    }
    
    /**
     * Is Parental Control enabled.
     * 
     * @return boolean True - if parental control is enabled<br> 
     *                 False - otherwise 
     */
    public synchronized final boolean isParentalControlEnabled() {
        // Starts from the resource default, so a missing table, an empty table or a failed query
        // all report that default.
        boolean ret = defaultParentalControlEnabled;
        
        Cursor cursor = queryTable("settings");

        if (cursor != null) {
            // Reads column c1 of the first row; any non-zero stored value counts as enabled.
            int index = cursor.getColumnIndex(Key.PARENTAL_CONTROL_ENABLED.columnName);
            if (index != -1) {
                ret = cursor.getInt(index) != 0;
            }
            cursor.close();
        }
        return ret;
    }

    /**
     * Change ParentalControl status.
     * 
     * @param enabled True - if parental control is enabled<br> 
     *                False - otherwise 
     * @return Update result.
     */
    public synchronized final boolean setParentalControlEnabled(final boolean enabled) {
        // Stores the flag as 1 or 0. updateSettings reports success only when exactly the row with
        // row id 1 changed, and then notifies listeners with PARENTAL_CONTROL_ENABLED.
        ContentValues values = new ContentValues();
        
        values.put(Key.PARENTAL_CONTROL_ENABLED.columnName, enabled ? 1 : 0);
        
        return updateSettings(Key.PARENTAL_CONTROL_ENABLED, values);
    }
    
    @Override
    public synchronized final int getIntSetting(final String name) {
        // -1 is returned when the category table is missing or empty, or when no column matches
        // the name.
        int ret = -1;
        
        Cursor cursor = queryTable("category_settings");
        if (cursor != null) {
            // Column names cannot hold spaces, so spaces in the name become underscores; for
            // example "a b" is looked up as column "a_b".
            int index = cursor.getColumnIndex(name.replace(" ", "_"));
            if (index != -1) {
                ret = cursor.getInt(index);
            }
            cursor.close();
        }
        return ret;    
    }
    
    @Override
    public synchronized final boolean getBooleanSetting(final String name,
            final boolean value) {
        // Writes the named category's column as 1 or 0 across the category table and returns
        // whether exactly one row was updated. On success listeners are told with the CATEGORY key
        // and the original, unconverted name.
        ContentValues values = new ContentValues();
        values.put(name.replace(" ", "_"), value ? 1 : 0);
        return updateCategory(Key.CATEGORY, name, values);
    }
    
    public synchronized final Vector<String> getCategoryNamesWithValue0() {
        return getCategoryNamesWithValue(0);
    }
    
    public synchronized final Vector<String> getCategoryNamesWithValue1() {
        return getCategoryNamesWithValue(1);
    }
    
    /**
     * Scans every column of the first category row and collects the names of those whose integer
     * value equals the argument. The result is an empty vector when the table has no row.
     */
    private Vector<String> getCategoryNamesWithValue(final int value) {
        Vector<String> result = new Vector<String>();
        Cursor cursor = queryTable("category_settings");
        if (cursor != null) {
            
            int colCount = cursor.getColumnCount();
            
            for (int i = 0; i < colCount; i++) {
                if (cursor.getInt(i) == value) {
                    result.add(cursor.getColumnName(i));
                }
            }
            cursor.close();    
        }
        return result;
    }
    
    /**
     * Neither update sends notifications, because both pass RESET_VALUES as the key. The settings
     * row is rewritten with row id 1 and the resource default flag.
     */
    public synchronized final void resetSettings() {
        // reset the settings table
        updateSettings(Key.RESET_VALUES, defaultSettingsValues());
        
        // reset category settings
        CategorySettings cats = new CategorySettings();
        // A null category is passed because no single category changed; the whole row is
        // overwritten with the values of a fresh CategorySettings.
        updateCategory(Key.RESET_VALUES, null, cats.toContentValues());
    }
    
    /**
     * Returns an empty table when the category table has no row or cannot be queried; otherwise it
     * holds one entry per category code.
     */
    public synchronized final Hashtable<String, Boolean> getCategoryMap() {
        Hashtable<String, Boolean> categories = new Hashtable<String, Boolean>();
        
        Cursor cursor = queryTable("category_settings");
        
        CategorySettings catSet = null;
        if (cursor != null) {
            catSet = new CategorySettings();
            // Each column is read from the first row; only a stored 1 maps to true, so 0 or any
            // other number maps to false.
            catSet.unknown = 
                cursor.getInt(cursor.getColumnIndex(OrspCategory.UNKNOWN.code)) == 1 ? true : false;
            catSet.adult = 
                cursor.getInt(cursor.getColumnIndex(OrspCategory.ADULT.code)) == 1 ? true : false;
            catSet.chat = 
                cursor.getInt(cursor.getColumnIndex(OrspCategory.CHAT.code)) == 1 ? true : false;
            catSet.dating = 
                cursor.getInt(cursor.getColumnIndex(OrspCategory.DATING.code)) == 1 ? true : false;
            catSet.drugs = 
                cursor.getInt(cursor.getColumnIndex(OrspCategory.DRUGS.code)) == 1 ? true : false;
            catSet.gambling = 
                cursor.getInt(cursor.getColumnIndex(OrspCategory.GAMBLING.code)) == 1 ? true : false;
            catSet.weapons =
                cursor.getInt(cursor.getColumnIndex(OrspCategory.WEAPONS.code)) == 1 ? true : false;
            catSet.webmail = 
                cursor.getInt(cursor.getColumnIndex(OrspCategory.WEBMAIL.code)) == 1 ? true : false;
            catSet.socialNetworking = 
                cursor.getInt(cursor.getColumnIndex(OrspCategory.SOCIAL_NETWORKING.code)) == 1 ? true : false;
            catSet.forum = 
                cursor.getInt(cursor.getColumnIndex(OrspCategory.FORUM.code)) == 1 ? true : false;
            catSet.anonymizers =  
                cursor.getInt(cursor.getColumnIndex(OrspCategory.ANONYMIZERS.code)) == 1 ? true : false;
            catSet.warez = 
                cursor.getInt(cursor.getColumnIndex(OrspCategory.WAREZ.code)) == 1 ? true : false;
            catSet.cults = 
                cursor.getInt(cursor.getColumnIndex(OrspCategory.CULTS.code)) == 1 ? true : false;
            catSet.blogs = 
                cursor.getInt(cursor.getColumnIndex(OrspCategory.BLOGS.code)) == 1 ? true : false;
            catSet.hate = 
                cursor.getInt(cursor.getColumnIndex(OrspCategory.HATE.code)) == 1 ? true : false;
            catSet.violence = 
                cursor.getInt(cursor.getColumnIndex(OrspCategory.VIOLENCE.code)) == 1 ? true : false;
            catSet.alcoholAndTobacco =   
                cursor.getInt(cursor.getColumnIndex(OrspCategory.ALCOHOL_AND_TOBACCO.code)) == 1 ? true : false;
            catSet.shopping = 
                cursor.getInt(cursor.getColumnIndex(OrspCategory.SHOPPING.code)) == 1 ? true : false;
            catSet.auctions = 
                cursor.getInt(cursor.getColumnIndex(OrspCategory.AUCTIONS.code)) == 1 ? true : false;

            cursor.close();
        }
        
        
        // catSet is non-null only when a row was read, so the map stays empty if the query failed.
        if (catSet != null) {
            categories.put(OrspCategory.UNKNOWN.code, catSet.unknown);
            categories.put(OrspCategory.ADULT.code, catSet.adult);
            categories.put(OrspCategory.CHAT.code, catSet.chat);
            categories.put(OrspCategory.DATING.code, catSet.dating);
            categories.put(OrspCategory.DRUGS.code, catSet.drugs);
            categories.put(OrspCategory.GAMBLING.code, catSet.gambling);
            categories.put(OrspCategory.WEAPONS.code, catSet.weapons);
            categories.put(OrspCategory.WEBMAIL.code, catSet.webmail);
            categories.put(OrspCategory.SOCIAL_NETWORKING.code, catSet.socialNetworking);
            categories.put(OrspCategory.FORUM.code, catSet.forum);
            categories.put(OrspCategory.ANONYMIZERS.code, catSet.anonymizers);
            categories.put(OrspCategory.WAREZ.code, catSet.warez);
            categories.put(OrspCategory.CULTS.code, catSet.cults);
            categories.put(OrspCategory.BLOGS.code, catSet.blogs);
            categories.put(OrspCategory.HATE.code, catSet.hate);
            categories.put(OrspCategory.VIOLENCE.code, catSet.violence);
            categories.put(OrspCategory.ALCOHOL_AND_TOBACCO.code, catSet.alcoholAndTobacco);
            categories.put(OrspCategory.SHOPPING.code, catSet.shopping);
            categories.put(OrspCategory.AUCTIONS.code, catSet.auctions);
        }
        return categories;
    }
    
    /*
     * Helpers for database interaction.
     */
    private Cursor queryTable(final String table) {
        // Returns a cursor already positioned on the first row, or null when the query fails or
        // the table is empty. The caller must close a non-null cursor.
        Cursor cursor = null;
        try {
            // During an upgrade the handle in the database field is reused; otherwise the helper
            // opens or returns a readable database. Opening errors are SQLExceptions too and end
            // in null.
            SQLiteDatabase db = database != null ? database : dbHelper.getReadableDatabase();
            cursor = db.query(table,
                null, null, null, null, null, null);
            // An empty table is treated like a failed query, so callers only have to check for
            // null.
            if (!cursor.moveToFirst()) {
                cursor.close();
                cursor = null;
            }
        } catch (SQLException e) {
            // null is returned
        }
        return cursor;
    }
    
    /**
     * Success means exactly one row had row id 1. When key is RESET_VALUES the notification is
     * skipped.
     */
    private boolean updateSettings(final Key key, final ContentValues values) {
        boolean success;
        success = updateRows("settings", 
                values, 
                Key.ROW_ID.columnName + "=1") == 1;
        if (success) {
            if (key != Key.RESET_VALUES) {
                ParentalControlSettings.notifyChange(new SettingChangedInfo(key, null));
            }   
        }
        
        return success;
    }
    
    /**
     * Updates every row of the category table because no selection is given. Success requires that
     * exactly one row changed, so an empty table or a table with two rows reports failure even if
     * data was written.
     */
    private boolean updateCategory (final Key key, final String category, final ContentValues values) {
        boolean success;
        success = updateRows("category_settings",
                values,
                null) == 1;
        if (success) {
            if (key != Key.RESET_VALUES) {
                SettingChangedInfo info = new SettingChangedInfo(key, category);
                ParentalControlSettingsNotifier.getInstance().notifySettingChanged(info);
            }   
        }
        return success;
    }
    
    /**
     * Returns the number of rows changed, or 0 when opening the database or running the update
     * throws.
     */
    private int updateRows(final String table, 
            final ContentValues values,
            final String selection) {
        int count = 0;
        try {
            // Same handle choice as queryTable, except that outside an upgrade a writable database
            // is requested.
            SQLiteDatabase db = database != null ? database : dbHelper.getWritableDatabase();
            count = db.update(table, // TABLE
                    values, //content values
                    selection, // WHERE
                    null);
        } catch (SQLException e) {
            // 0 is returned
        }
        return count;
    }
    
    private static void notifyChange(final SettingChangedInfo info) {
        ParentalControlSettingsNotifier.getInstance().notifySettingChanged(info);
    }
    
    /**
     * Used for the first insert into a new settings table and for resets. Including row id 1 keeps
     * the single row addressable by the "c0=1" selection used in updates.
     */
    private static ContentValues defaultSettingsValues() {
        ContentValues values = new ContentValues();
        values.put(Key.ROW_ID.columnName, 1);
        values.put(Key.PARENTAL_CONTROL_ENABLED.columnName,
                    ParentalControlSettings.defaultParentalControlEnabled ? 1 : 0);
        return values;
    }
    
    /**
     * Reads the age group from backed up settings, by column name or by old setting name.
     */
    private static AgeGroup readAgeGroup(final ContentValues values) {
        // -1 means that no stored value was found and leads to a null result below.
        int ageGroupKey = -1;
        // The column name c2 is tried first and the older setting name "age_group" second, so
        // backups from both naming schemes can be read.
        if (values.containsKey(Key.AGE_GROUP.columnName)) {
            ageGroupKey = values.getAsInteger(Key.AGE_GROUP.columnName);
        } else if (values.containsKey(Key.AGE_GROUP.settingName)) {
            ageGroupKey = values.getAsInteger(Key.AGE_GROUP.settingName);
        }
        
        // The stored number is used as an index into the enum's declaration order. For example, 1
        // gives TEENAGER, while 3 or -1 gives null.
        if (ageGroupKey >= 0 && ageGroupKey < AgeGroup.values().length) {
            return AgeGroup.values()[ageGroupKey];
        }
        return null;
    }
    
    /**
     * Keys of the settings database with their setting names and column names.
     */
    public enum Key implements EditableSettingsDB.EditableDBKey {
        /**
         * Pseudo-key passed to updateSettings and updateCategory to suppress change notifications
         * during resets.
         */
        RESET_VALUES("reset", "reset"),
        
        CATEGORY_DEFAULTS("cat_defaults", "cat_defaults"),
        
        /**
         * Key attached to notifications about a single category's flag.
         */
        CATEGORY("category", "category"),
        
        /*
         * Columns of the settings table.
         */
        ROW_ID("row_id", "c0"),
        /**
         * Stored in column c1 of the settings table. Older databases used the setting name as the
         * column name, which is why both names are kept.
         */
        PARENTAL_CONTROL_ENABLED("parental_control_enabled", "c1"),
        /*
         * Only read when migrating old databases.
         */
        AGE_GROUP("age_group", "c2");

        /**
         * Name that older databases used as the column name, and the name looked up when migrating
         * them.
         */
        private final String settingName;
        /**
         * Short column name used in the current settings table schema.
         */
        private final String columnName;
        
        private Key(final String key, final String columnName) {
            this.settingName = key;
            this.columnName = columnName;
        }
        
        @Override
        public final String getKeyName() {
            // Every key reports the same name, so all keys share one key name and only the group
            // tells them apart.
            return "settings";
        }
        
        @Override
        public final String getKeyGroup() {
            return columnName;
        }
        
        /**
         * Maps a current column name back to its older setting name, for example "c1" gives
         * "parental_control_enabled". A name that no key uses gives null.
         */
        public static String fromColumnName(final String columnName) {
            for (Key key : Key.values()) {
                if (key.columnName.equals(columnName)) {
                    return key.settingName;
                }
            }
            return null;
        }
    }
    
    /**
     * Creates and upgrades the settings database.
     */
    class SettingsDbHelper extends SQLiteOpenHelper {

        /**
         * Any change to this number makes SQLiteOpenHelper call onUpgrade. A higher number runs
         * the migration chain and a lower one wipes both tables.
         */
        private static final int DATABASE_VERSION = 15200000;
        
        /**
         * The enclosing instance, kept so the upgrade can set its database field and reuse its
         * queryTable and settingHelper.
         */
        private ParentalControlSettings owner;
        
        public SettingsDbHelper(final MobileSecurityApplication context, final String dbName) {
            super(context, dbName, null, DATABASE_VERSION);
            owner = ParentalControlSettings.this;
        }
        
        @Override
        public void onCreate(final SQLiteDatabase db) {
            // Each table creation also inserts its default row, so readers find exactly one row in
            // each table on a fresh database.
            createSettingsTable(db);
            createCategoryTable(db, true);
            
            // settingHelper comes from the superclass and may be null; when present it creates its
            // own table in the same database.
            if (owner.settingHelper != null) {
                owner.settingHelper.createTable(db);
            }
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db,
                final int oldVersion, final int newVersion) {
            // The upgrade handle is published before any step so that owner.queryTable, used
            // below, reads through it; the finally block clears it even when a step throws.
            if (oldVersion < newVersion) {
                owner.database = db;
                try {
                    // Always rebuilt first, because the enabled flag and age group saved from the
                    // old settings row decide how the category table is migrated.
                    ContentValues backupSettings = migrateSettingsTable(db, oldVersion);
                    
                    boolean protEnabled = false;
                    // The flag is looked up first under the current column name and then under the
                    // older setting name. It stays false when neither is present, and a stored 0
                    // means disabled.
                    if (backupSettings.containsKey(Key.PARENTAL_CONTROL_ENABLED.columnName)) {
                        protEnabled = backupSettings.getAsInteger(
                                Key.PARENTAL_CONTROL_ENABLED.columnName) == 0 ? false : true;
                    } else if (backupSettings.containsKey(Key.PARENTAL_CONTROL_ENABLED.settingName)) {
                        protEnabled = backupSettings.getAsInteger(
                                Key.PARENTAL_CONTROL_ENABLED.settingName) == 0 ? false : true;
                    }
                    
                    // The age group is consulted only when parental control was enabled; otherwise
                    // migration falls back to default category values.
                    AgeGroup ageGroup = protEnabled ? readAgeGroup(backupSettings) : null;
                    
                    // The oldest layouts keep the stored category values by copying them across
                    // from the old names, with no age group filtering.
                    if (oldVersion < 8000001) {
                        db.execSQL("ALTER TABLE category_settings RENAME TO backup_category_settings");
    
                        ContentValues backupC = new ContentValues();
                        
                        Cursor cursor = null;
                        try {
                            // Only the row whose type column is 'current' is saved. If the old
                            // table has no such column the query throws and nothing is restored,
                            // so the new table keeps its defaults.
                            cursor = db.query(
                                    "backup_category_settings", null,
                                    "type = 'current'", null,
                                    null, null, null);
                            
                            if (cursor.moveToFirst()) {
                                for (int i = 0; i < cursor.getColumnCount(); i++) {
                                    // Values are copied as strings under the old column names and
                                    // are converted back to numbers by SQLite when they are
                                    // written.
                                    backupC.put(cursor.getColumnName(i), 
                                            cursor.getString(i));
                                }
                            }
                        } 
                        catch (SQLException e) {
                            // ignored, nothing is restored
                        }
                        finally {
                            if (cursor != null) {
                                cursor.close();
                                cursor = null;
                            }
                        }
                        
                        // drop old table
                        DatabaseUtilities.dropTable(db, "backup_category_settings");
                        
                        // create new table
                        createCategoryTable(db, true);
                        
                        if (backupC.size() > 0) {
                            try {
                                cursor = db.query("category_settings",
                                        null, null, null, null, null, null);
                                
                                if (cursor.moveToFirst()) {
                                    // restore categories
                                    ContentValues cv = new ContentValues();
                                    
                                    // Each new column name is a category code; labelForCode gives
                                    // the name the same category had in the old table, and only
                                    // codes whose label was backed up are restored.
                                    String[] names = cursor.getColumnNames();
                                    for (String name : names) {
                                        String realName = OrspCategory.labelForCode(name);
                                        if (backupC.containsKey(realName)) {
                                            cv.put(name, backupC.getAsString(realName));
                                        }
                                    }
                                    
                                    // An empty cv would make the update fail, so it runs only when
                                    // at least one value matched.
                                    if (cv.size() != 0) {
                                        db.update("category_settings",
                                            cv, null, null);
                                    }
                                }
                            } catch (SQLException e) {
                                // ignored, defaults stay
                            } finally {
                                if (cursor != null) {
                                    cursor.close();
                                    cursor = null;
                                }
                            }
                        }
                    } else if (oldVersion < 9000000) {
                        // Covers versions from 8000001 up to below 9000000, which use the "type"
                        // column and label names in migrateCategoryTable.
                        migrateCategoryTable(db, ageGroup, oldVersion);
                    } else {
                        // At this exact old version, a category table that is empty or cannot be
                        // queried is dropped and rebuilt with defaults before the later steps run.
                        if (oldVersion == 9300000) {
                            if (owner.queryTable("category_settings") == null) {
                                // recreate category table
                                DatabaseUtilities.dropTable(db, "category_settings");
                                createCategoryTable(db, true);
                            }
                        }
                        if (oldVersion < 9320000) {
                            // The "tl" table is dropped for databases older than this threshold
                            // and is not recreated here.
                            DatabaseUtilities.dropTable(db, "tl");
                        }
                        if (oldVersion < 15200000) {
                            // Also runs for databases that already passed the 9300000 check, so a
                            // table rebuilt there is migrated once more from its default row.
                            migrateCategoryTable(db, ageGroup, oldVersion);
                        }
                    }
                    // Gives the superclass's setting table a chance to check its schema with the
                    // same upgrade handle.
                    if (owner.settingHelper != null) {
                        owner.settingHelper.checkTable(db);
                    }
                } finally {
                    owner.database = null;
                }
            } else if (oldVersion > newVersion) {
                // On downgrade no data is kept: both tables are dropped and recreated with default
                // rows.
                DatabaseUtilities.dropTable(db, "settings");
                DatabaseUtilities.dropTable(db, "category_settings");

                onCreate(db);
            }
        }
        
        private void createSettingsTable(final SQLiteDatabase db) {
            StringBuilder createTable = new StringBuilder();

            // IF NOT EXISTS only protects the CREATE statement; if the table already held row id
            // 1, the insert below would fail on the primary key and throw.
            createTable.append("CREATE TABLE IF NOT EXISTS ");
            createTable.append("settings (");

            createTable.append(
                    Key.ROW_ID.columnName + " INTEGER PRIMARY KEY,");
            createTable.append(
                    Key.PARENTAL_CONTROL_ENABLED.columnName + " INTEGER NOT NULL");
            createTable.append(");");

            db.execSQL(createTable.toString());
            
            // insert reports failure with -1 instead of throwing, so the check turns a failed
            // default row into an exception that aborts the create or upgrade.
            if (-1 == db.insert(
                    "settings", null, defaultSettingsValues())) {
                throw new SQLiteException();
            }
        }
    
        /**
         * When initialize is false the table is left empty so that a migration can copy a
         * backed-up row into it.
         */
        private void createCategoryTable(final SQLiteDatabase db,
                final Boolean initialize) {
            StringBuilder createTable = new StringBuilder();
            
            createTable.append("CREATE TABLE IF NOT EXISTS ");
            createTable.append("category_settings (");
            
            // Every category column is NOT NULL, so any inserted row must supply all nineteen
            // codes, as the default CategorySettings values are expected to.
            createTable.append(OrspCategory.UNKNOWN.code + " INTEGER NOT NULL,");
            createTable.append(OrspCategory.ADULT.code + " INTEGER NOT NULL,");
            createTable.append(OrspCategory.CHAT.code + " INTEGER NOT NULL,");
            createTable.append(OrspCategory.DATING.code + " INTEGER NOT NULL,");
            createTable.append(OrspCategory.DRUGS.code + " INTEGER NOT NULL,");
            createTable.append(OrspCategory.GAMBLING.code + " INTEGER NOT NULL,");
            createTable.append(OrspCategory.WEAPONS.code + " INTEGER NOT NULL,");
            createTable.append(OrspCategory.WEBMAIL.code + " INTEGER NOT NULL,");
            createTable.append(OrspCategory.SOCIAL_NETWORKING.code + " INTEGER NOT NULL,");
            createTable.append(OrspCategory.FORUM.code + " INTEGER NOT NULL,");
            createTable.append(OrspCategory.ANONYMIZERS.code + " INTEGER NOT NULL,");
            createTable.append(OrspCategory.WAREZ.code + " INTEGER NOT NULL,");
            createTable.append(OrspCategory.CULTS.code + " INTEGER NOT NULL,");
            createTable.append(OrspCategory.BLOGS.code + " INTEGER NOT NULL,");
            createTable.append(OrspCategory.ALCOHOL_AND_TOBACCO.code + " INTEGER NOT NULL,");
            createTable.append(OrspCategory.HATE.code + " INTEGER NOT NULL,");
            createTable.append(OrspCategory.VIOLENCE.code + " INTEGER NOT NULL,");
            createTable.append(OrspCategory.SHOPPING.code + " INTEGER NOT NULL,");
            createTable.append(OrspCategory.AUCTIONS.code + " INTEGER NOT NULL");
            
            createTable.append(");");
            
            db.execSQL(createTable.toString());
            if (initialize) {
                db.insertOrThrow("category_settings", null, (new CategorySettings()).toContentValues());
            }
        }
        
        private ContentValues migrateSettingsTable(final SQLiteDatabase db, final int oldVersion) {
                // Renaming keeps the old data while a table with the current schema is created
                // under the original name.
                db.execSQL("ALTER TABLE settings RENAME TO backup_settings");
    
                ContentValues backupSettings = new ContentValues();
                
                Cursor cursor = null;
                try {
                    cursor = db.query(
                            "backup_settings", null,
                            null, null,
                            null, null, null);
                    
                    // Only the first row of the old table is backed up, with every column stored
                    // as a string under its old name.
                    if (cursor.moveToFirst()) {
                        for (int i = 0; i < cursor.getColumnCount(); i++) {
                            backupSettings.put(cursor.getColumnName(i), 
                                    cursor.getString(i));
                        }
                    }
                } catch (SQLException e) {
                    // ignored, nothing is restored
                } finally {
                    if (cursor != null) {
                        cursor.close();
                        cursor = null;
                    }
                }
                
                // drop old table
                DatabaseUtilities.dropTable(db, "backup_settings");
                
                // create new table
                createSettingsTable(db);
                
                // When no backup row was read, the new table keeps the default row inserted by
                // createSettingsTable.
                if (backupSettings.size() > 0) {
                    try {
                        cursor = db.query("settings",
                                null, null, null, null, null, null);
                        
                        
                        if (cursor.moveToFirst()) {
                            // restore settings
                            ContentValues cv = new ContentValues();
                            
                            String[] oldNames = cursor.getColumnNames();
                            int nameCount = cursor.getColumnCount();
                            
                            for (int i = 0; i < nameCount; i++) {
                                String key = oldNames[i];
                                
                                // Below version 9000000 the old table used setting names as column
                                // names, so each new column name is translated first. For example,
                                // new column c1 is filled from the backed-up
                                // "parental_control_enabled" value.
                                if (oldVersion < 9000000) {
                                    String oldKey = Key.fromColumnName(key);
                                    if (backupSettings.containsKey(oldKey)) {
                                        cv.put(key, backupSettings.getAsString(oldKey));
                                    }
                                } else if (backupSettings.containsKey(key)) {
                                    cv.put(key, backupSettings.getAsString(key));
                                }
                            }
                            
                            if (cv.size() != 0) {
                                db.update("settings",
                                    cv, Key.ROW_ID.columnName + "=1", null);
                            }
                        }
                    } catch (SQLException e) {
                        // ignored, defaults stay
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                            cursor = null;
                        }
                    }
                }
                // The raw backup is returned, not just the restored columns, so the caller can
                // also read keys such as the age group that the new table no longer has.
                return backupSettings;
        }
        
        private void migrateCategoryTable(final SQLiteDatabase db,
                AgeGroup ageGroup, final int oldVersion) {
            db.execSQL("ALTER TABLE category_settings RENAME TO backup_category_settings");
            // With an age group, only the backup rows belonging to that group are kept; without
            // one the backup is discarded and defaults are used.
            if (ageGroup != null) {
                try {
                    String ageGroupLabel;
                    String ageGroupColumn;
                    switch (ageGroup) {
                    case ADULT:
                        // Older layouts mark rows in a "type" column with "adult", "teenager" or
                        // "child". Later ones use column c0 with "v0", "v1" or "v2", in the same
                        // order as the enum.
                        ageGroupColumn = oldVersion < 9000000 ? "type" : "c0";
                        ageGroupLabel = oldVersion < 9000000 ? "adult" : "v0";
                        break;
                    case TEENAGER:
                        ageGroupColumn = oldVersion < 9000000 ? "type" : "c0";
                        ageGroupLabel = oldVersion < 9000000 ? "teenager" : "v1";
                        break;
                    default:
                        // CHILD reaches this default branch, so any constant added to AgeGroup
                        // would also be treated as the child row.
                        ageGroupColumn = oldVersion < 9000000 ? "type" : "c0";
                        ageGroupLabel = oldVersion < 9000000 ? "child" : "v2";
                        break;
                    }
                    // Removes every row whose marker differs from the chosen label. For example, a
                    // TEENAGER migration from an old version keeps only rows where type is
                    // "teenager".
                    db.delete("backup_category_settings", ageGroupColumn + "!=?", new String [] {ageGroupLabel});
                } catch (SQLException e) {
                    // null -> use defaults
                    ageGroup = null;
                }
            }
            // The default row is inserted only when nothing will be copied; otherwise the kept
            // backup row becomes the table's content.
            createCategoryTable(db, ageGroup == null ? true : false);
            // copy the kept row of the backup table
            if (ageGroup != null) {
                HashMap<String, String> columnMapping = null;
                if (oldVersion < 9000000) {
                    // Old layouts name columns by label, so the label map from OrspCategory is
                    // passed to match them with the current codes.
                    columnMapping = OrspCategory.getLabelMap();
                } else {
                    if (oldVersion < 15200000) {
                        // copy only old category columns
                        columnMapping = new HashMap<String, String>();
                        // c0 is mapped to null, while every current code is mapped to itself.
                        columnMapping.put("c0", null);
                        for (String code : OrspCategory.getCodes()) {
                            columnMapping.put(code, code);
                        }
                    }
                }
                DatabaseUtilities.copyTableDecrypted(db, "backup_category_settings", 
                        "category_settings",
                    columnMapping, null, null);
            }
            // The backup is dropped in every path, including when the age group was missing or the
            // delete failed.
            DatabaseUtilities.dropTable(db, "backup_category_settings");
        }
    }
    
    /**
     * The declaration order is the stored numeric value that readAgeGroup uses as an index, so
     * reordering the constants would change how migrated values are read.
     */
    enum AgeGroup {
        ADULT(0),
        TEENAGER(1),
        CHILD(2);
        
        /**
         * Mirrors the declaration position; lookups go through values() by index rather than
         * through this field.
         */
        private final int code;
     
        private AgeGroup(final int code) {
            this.code = code;
        }
    }
}
