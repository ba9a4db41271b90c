/*
 * A single store for values from the update-server info XML and for promotion message fields, both
 * kept in SQLite through FsmsUpdateInformationDatabaseHelper. saveInfoXml maps names to integer
 * keys, scrambles the values and writes them. getInfoXmlValue reads a key back, decodes it, falls
 * back to a per-key default and caches the result. The typed getters build on that lookup, with
 * readInt parsing numbers; the service state and update date have their own caches. Saving or
 * clearing the info XML resets every cache, and the public methods synchronize on the instance.
 */
package com.telteno.ms.settings;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.text.format.Time;
import android.util.SparseArray;
import android.webkit.URLUtil;

import com.telteno.common.DateUtils;
import com.telteno.common.TimeSpan;
import com.telteno.common.XmlPullFeedParser;
import com.telteno.promotionmessage.PromotionMessage;
import com.telteno.promotionmessage.PromotionMessageHandler;
import com.telteno.promotionmessage.PromotionMessagingData;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class FsmsUpdateInformation {
    private static final TimeSpan zeroSpan = new TimeSpan((byte) 0);

    /**
     * Assigned only in getInstance, the first time it is called.
     */
    private static FsmsUpdateInformation instance = null;

    private FsmsUpdateInformationDatabaseHelper dbHelper = null;

    private final Context context;
    private final InfoXmlData xmlData;
    private final InfoXmlScrambler scrambler;

    /**
     * Decoded info-XML values by key; filled by getInfoXmlValue and emptied by reset.
     */
    private final SparseArray<String> cache;

    private final PromotionMessagingData promotionData = new PromotionMessagingData();

    private FsmsUpdateInformation(final Context context) {
        cache = new SparseArray<String>(InfoXmlData.InfoXmlKey.count);

        this.context = context;

        scrambler = new InfoXmlScrambler(context, false);
        xmlData = new InfoXmlData();

        dbHelper = new FsmsUpdateInformationDatabaseHelper(context);

        // Starts with an empty cache, an Undefined service state and no cached date.
        reset();
    }

    /**
     * The first context passed wins; later calls ignore their argument.
     */
    public static synchronized FsmsUpdateInformation getInstance(final Context context) {
        if (instance != null) {
            return instance;
        } else {
            // The application context is kept when present, so the singleton does not hold a
            // shorter-lived context. The given context is the fallback.
            Context c = context.getApplicationContext();

            if (c == null)
                c = context;

            return (instance = new FsmsUpdateInformation(c));
        }
    }

    public final synchronized boolean saveInfoXml(Hashtable<String, String> table) {
        if (table == null || table.isEmpty())
            return false;

        // Caches are cleared before writing, so later reads go to the database even if the write
        // fails.
        reset();

        final Map<String, Integer> map = InfoXmlData.getNameToKeyMap();

        InfoXmlScrambler scrambler = this.scrambler;

        Hashtable<String, String> encodedTable = new Hashtable<String, String>(table.size());

        for (Enumeration<String> e = table.keys(); e.hasMoreElements(); ) {
            final String key = e.nextElement();
            final String val = table.get(key);

            final Integer integer = map.get(key);

            // Names missing from the map are dropped. A name mapped to 7 is stored under the
            // string "7" with its scrambled value, the same form getInfoXmlValue queries.
            if (integer != null) {
                String scrambled = scrambler.scramble(val);
                encodedTable.put(Integer.toString(integer.intValue()), scrambled);
            }
        }

        return storeTable(encodedTable, "infoxml", "info_xml_keys", "info_xml_values");
    }

    public final synchronized boolean savePromotionMessages(InputStream messageFeed) {
        Hashtable<String, String> table = null;

        // Parse promotion XML feed
        if (messageFeed == null) {
            return false;
        }

        // A parse failure yields null, which is passed on to storeTable as is.
        table = parseXml(messageFeed);

        return storeTable(table, "promotionmessaging", "promotion_messaging_keys", "promotion_messaging_values");
    }

    /**
     * Shared writer for both tables; returns false when there is no helper.
     */
    private synchronized boolean storeTable(Hashtable<String, String> table, String databaseName,
                               String keysColumn, String valuesColumn) {
        String infoXmlTableName = databaseName;
        String infoXmlKeysColumn = keysColumn;
        String infoXmlValuesColumn = valuesColumn;
        boolean result = false;

        SQLiteDatabase db = null;

        try {
            if (dbHelper == null) {
                result = false;
            } else {
                db = dbHelper.getWritableDatabase();

                result = FsmsUpdateInformationDatabaseHelper.writeTable(db, table, infoXmlTableName, infoXmlKeysColumn, infoXmlValuesColumn);
            }
        } finally {
            // The database is closed after each write, even when writeTable throws.
            if (db != null) {
                db.close();
            }
        }

        return result;
    }

    public final synchronized boolean clearPromotionMessages() {
        boolean result = false;

        final SQLiteDatabase db;

        if (dbHelper == null) {
            return false;
        } else {
            db = dbHelper.getWritableDatabase();
            // Promotion values are never cached, so no reset is needed here.
            result = FsmsUpdateInformationDatabaseHelper.clearTable(db, "promotionmessaging");
        }

        return result;
    }

    public final synchronized boolean clearInfoXml() {
        boolean result = false;

        final SQLiteDatabase db;

        if (dbHelper == null) {
            result = false;
        } else {
            db = dbHelper.getWritableDatabase();

            result = FsmsUpdateInformationDatabaseHelper.clearTable(db, "infoxml");

            // Resetting after the clear keeps cached values from outliving their rows.
            reset();
        }

        return result;
    }

    public final synchronized String getLicenseKey() {
        String s = getInfoXmlValue(5);
        return s;
    }

    /**
     * Computes the date once and caches it until reset. A missing or unparseable date becomes the
     * epoch, Date(0), so this method never returns null. The stored text is read as
     * day.month.four-digit year.
     */
    public final synchronized Date getUpdateDate() {
        // cache result
        if (cachedDate != null) {
            return cachedDate;
        }

        String dateString = getInfoXmlValue(19);
        Date dbUpdateDate = null;

        // Relies on getInfoXmlValue returning non-null for this key. An empty string skips parsing
        // and ends at the epoch.
        if (dateString.length() > 0) {
            // Parse the date from the database.
            Date dbUpdateRunDate = DateUtils.parseDate(dateString, "dd.MM.yyyy");

            if (dbUpdateRunDate == null) {
                dbUpdateDate = new Date(0);
            } else {
                dbUpdateDate = DateUtils.addSpan(dbUpdateRunDate, zeroSpan);
            }
        }

        if (dbUpdateDate == null) {
            dbUpdateDate = new Date(0);
        }

        // cache result
        cachedDate = dbUpdateDate;
        return dbUpdateDate;
    }

    public final synchronized String getUpdateVersion() {
        String s = getInfoXmlValue(6);
        return s;
    }
    public final synchronized String getEngineVersion() {
        String s = getInfoXmlValue(12);
        return s;
    }

    public final synchronized String getCheckUrl() {
        String s = getInfoXmlValue(25);
        return s;
    }

    private ServiceState serviceState;

    /**
     * Undefined also means not cached, so a stored state that maps to Undefined is read again on
     * every call.
     */
    public final synchronized ServiceState getServiceState() {
        // cache result
        if (serviceState != ServiceState.Undefined)
            return serviceState;

        ServiceState result = ServiceState.Undefined;

        try {
            // The stored integer is used as an ordinal into ServiceState. An out-of-range value,
            // or a NumberFormatException from an unparseable default in readInt, leaves Undefined.
            int id = readInt(0);
            result = ServiceState.values()[id];
        } catch (IndexOutOfBoundsException e) {
            /* fall through to the return statement */
        } catch (NumberFormatException e) {
            /* fall through to the return statement */
        }

        // cache result
        serviceState = result;

        return result;
    }

    public final synchronized int getSubscriptionLength() {
        return readInt(1);
    }

    public final synchronized int getRetryCount() {
        return readInt(2);
    }

    public final synchronized String getDownloadUrl() {
        String s = getInfoXmlValue(13);
        return s;
    }

    public final synchronized int getSoftwareSize() {
        return readInt(InfoXmlData.InfoXmlKey.AVU_SOFTWARE_SIZE);
    }

    public final synchronized boolean isSoftwareUpdateForced() {
        // Only exactly 1 counts as forced; 0, 2 or -5 all give false.
        return (readInt(InfoXmlData.InfoXmlKey.AVU_SOFTWARE_FORCED) == 1);
    }

    public final synchronized String getSoftwareVersion() {
        return getInfoXmlValue(InfoXmlData.InfoXmlKey.AVU_SOFTWARE_VERSION);
    }

    public final synchronized String getRemoteSettingsDownloadUrl() {
        return getInfoXmlValue(InfoXmlData.InfoXmlKey.SERVICE_REMOTE_SETTINGS_DOWNLOAD_URL);
    }
    public final synchronized String getRemoteSettingsFileVersion() {
        return getInfoXmlValue(InfoXmlData.InfoXmlKey.SERVICE_REMOTE_SETTINGS_FILE_VERSION);
    }
    public final synchronized String getRemoteSettingsResponseUrl() {
        return getInfoXmlValue(InfoXmlData.InfoXmlKey.SERVICE_REMOTE_SETTINGS_RESPONSE_URL);
    }
    public final synchronized String getGcmRegisterUrl() {
        return getInfoXmlValue(InfoXmlData.InfoXmlKey.SERVICE_GCM_REGISTER_URL);
    }
    public final synchronized String getGcmSenderId() {
        return getInfoXmlValue(InfoXmlData.InfoXmlKey.SERVICE_GCM_SENDER_ID);
    }

    public final synchronized boolean isGcmKeyRegistered() {
        return (readInt(InfoXmlData.InfoXmlKey.SERVICE_GCM_IS_KEY_REGISTERED) == 1);
    }

    /**
     * Parses the decoded value. If it is not an integer, including null, the key's default is
     * parsed instead, and a non-numeric default throws NumberFormatException to the caller.
     */
    private int readInt(int key) {
        String val = getInfoXmlValue(key);

        int value = -1;

        // Read the value, check that it can be parsed into integer
        try {
            value = Integer.parseInt(val);
        } catch (NumberFormatException e) {
            String def = InfoXmlData.getDefaultValue(key);

            // Fail-safe: should not happen if defaults are OK
            value = Integer.parseInt(def);
        }

        return value;
    }

    /**
     * A null value is put in the cache but reads back as a miss. So a key with no row and a null
     * default goes to the database on every call.
     */
    public final synchronized String getInfoXmlValue(int key) {
        String val = null;

        String cachedValue = cache.get(key);
        if (cachedValue != null) {
            // Value found in cache
            val = cachedValue;
        } else {
            // Value not in cache
            String defaultValue = InfoXmlData.getDefaultValue(key);
            String dbValue      = null;
            boolean found       = false;
            String unscrambledValue = defaultValue;

            // The key is matched as its decimal string, the form saveInfoXml writes.
            Cursor cursor = queryRow("infoxml", "info_xml_keys", Integer.toString(key));

            if (cursor != null) {
                try {
                    int index = cursor.getColumnIndex("info_xml_values");

                    // A returned row counts as found even when its value column is null.
                    if (index != -1) {
                        dbValue = cursor.getString(index);
                        found = true;
                    }
                } finally {
                    cursor.close();
                }
            }

            if (!found) {
                // Key=value pair is not in the database. Use default value.
                unscrambledValue = defaultValue;
            }
            else {
                // Key=value pair found in database. Return the value.

                InfoXmlScrambler scrambler = this.scrambler;

                // The scrambler chooses the decoding: its unscramble path, or decryption when an
                // encryptor exists. The stored text is kept as is when there is no encryptor or
                // decryption returns null.
                if (scrambler.useObfuscator) {
                    unscrambledValue = scrambler.unscramble(dbValue);
                } else {
                    String decrypted = null;

                    if (scrambler.encryptor != null) {
                        decrypted = scrambler.encryptor.decrypt(dbValue);
                    }

                    if (decrypted == null) {
                        unscrambledValue = dbValue;
                    }
                    else {
                        unscrambledValue = decrypted;
                    }
                }
            }

            val = unscrambledValue;
            cache.put(key, val);
        }

        return val;
    }

    /**
     * Builds a message from promotion fields 0 to 7. An empty or undecodable message, an invalid
     * URL, an unparseable start date, end date or first-notify time, or an empty max-show or
     * shown-in-client value returns null.
     */
    public final synchronized PromotionMessage getPromotionMessage() {
        final String encryptedMessage = getPromotionValue(0);

        if (encryptedMessage == null || encryptedMessage.length() == 0)
            return null;


        final PromotionMessageHandler handler = new PromotionMessageHandler(context);

        final String message = handler.decode(encryptedMessage);

        if (message == null || message.length() == 0)
            return null;

        // The URL check applies to the text after placeholders are replaced.
        final String urlString = handler.replacePlaceholders(
                                    getPromotionValue(1));

        if (!URLUtil.isValidUrl(urlString))
            return null;

        final Uri url = Uri.parse(urlString);

        final Date startDate = DateUtils.parseDate(
                                    getPromotionValue(2), "dd.MM.yyyy");

        if (startDate == null)
            return null;

        final Date endDate = DateUtils.parseDate(
                                    getPromotionValue(3), "dd.MM.yyyy");

        if (endDate == null)
            return null;

        final Time firstNotifyTime = DateUtils.parseTime(
                                    getPromotionValue(6));

        if (firstNotifyTime == null)
            return null;

        // Index 4 is parsed with no emptiness check, so a non-numeric value throws
        // NumberFormatException. Non-numeric text at indices 5 and 7 throws the same way.
        final int messageType = Integer.parseInt(
                                    getPromotionValue(4));

        final String maxShowString = getPromotionValue(5);

        if (maxShowString == null || maxShowString.length() == 0)
            return null;

        final int maxShow = Integer.parseInt(maxShowString);

        final String shownInClientString = getPromotionValue(7);

        if (shownInClientString == null || shownInClientString.length() == 0)
            return null;

        final int shownInClient = Integer.parseInt(shownInClientString);

        return new PromotionMessage(message, url, startDate, endDate,
                                    firstNotifyTime, messageType, maxShow, shownInClient);
    }

    /**
     * An index outside the data arrays gives an empty default and an empty key. A missing row
     * returns the default; a found row returns its raw stored value without decoding.
     */
    public final synchronized String getPromotionValue(final int index) {
        String defaultValue = "";

        {
            final PromotionMessagingData data = promotionData;

            if (index >= 0 && index < data.defaults.length)
                defaultValue = data.defaults[index];
        }

        String dbValue = null;
        boolean found = false;

        {
            final PromotionMessagingData data = promotionData;

            String key = "";

            if (index >= 0 && index < data.keys.length)
                key = data.keys[index];

            final Cursor cursor = queryRow(
                                    "promotionmessaging", "promotion_messaging_keys", key);

            if (cursor != null) {
                try {
                    final int valueIndex = cursor.getColumnIndex("promotion_messaging_values");

                    if (valueIndex != -1) {
                        dbValue = cursor.getString(valueIndex);
                        found = true;
                    }
                } finally {
                    cursor.close();
                }
            }
        }

        if (!found) {
            return defaultValue;
        }
        else {
            return dbValue;
        }
    }

    /**
     * Returns a cursor positioned on the first matching row, which the caller must close. Returns
     * null when there is no helper, no matching row or an SQLiteException. Any other throwable
     * closes the cursor and is rethrown.
     */
    private synchronized Cursor queryRow(String tableName, String columnName, String condition) {
        if (dbHelper == null)
            return null;

        Cursor cursor = null;

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            String selection =
                    columnName
                            + "=?";

            String[] stringArray = {
                condition
            };

            // null selects all columns
            String[] columns = null;

            cursor = db.query(tableName, columns, selection, stringArray, null, null, null);

            if (cursor.moveToFirst()) {
                return cursor;
            }
        } catch (SQLiteFullException e) {
            // SQLiteFullException is a subclass of SQLiteException.
        } catch (SQLiteDiskIOException e) {
            // SQLiteDiskIOException is a subclass of SQLiteException.
        } catch (SQLiteException e) {
        } catch (Throwable e) {
            if (cursor != null) {
                cursor.close();
            }
            throw e;
        }

        // Reached when there is no row or after an SQLite error; a cursor already opened is closed
        // here.
        if (cursor != null) {
            cursor.close();
        }
        return null;
    }

    /**
     * Restores all three caches to their not-cached markers: an empty map, Undefined and null.
     */
    private synchronized void reset() {
        cache.clear();
        serviceState = ServiceState.Undefined;
        cachedDate = null;
    }

    private Date cachedDate;

    /**
     * Returns the parser's element table, or null on an I/O or XML parsing error.
     */
    private static Hashtable<String, String> parseXml(final InputStream xml) {
        try {
            Hashtable<String, String> result = null;

            {
                XmlPullFeedParser parser = new XmlPullFeedParser(xml);

                result = parser.elements;
            }

            return result;
        } catch (IOException e) {
        } catch (XmlPullParserException e) {
        }

        return null;
    }
}
