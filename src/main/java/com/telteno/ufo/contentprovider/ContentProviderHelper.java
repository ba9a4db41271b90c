package com.telteno.ufo.contentprovider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.Settings;

import com.telteno.ufo.Infection;
import com.telteno.ufo.scanner.PackageScanJob;
import com.telteno.ufo.scanner.ScanJob;
import com.telteno.ufo.util.DatabaseUtilities;
import com.telteno.ufo.util.ScanResultMapper;
import com.telteno.ufo.util.StringObfuscator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class ContentProviderHelper extends SQLiteOpenHelper implements
        IContentProviderHelper {

    /**
     * Name of the database file, which is distinct from the table names even though it equals the
     * legacy jobs table name.
     */
    private static final String DATABASE_NAME = "jobs";
    private final Context       context;
    /**
     * onUpgrade handles a move from 10 or lower to 11 or higher, and a move from 11 to 12.
     */
    private static final int    DATABASE_VERSION        = 12;
    private static final String JOBS_TABLE_LEGACY       = "jobs";
    private static final String INFECTIONS_TABLE_LEGACY = "infections";
    /**
     * Current table names; onUpgrade copies the legacy jobs and infections tables into these and
     * then drops the legacy ones.
     */
    static final String         JOBS_TABLE              = "t1";
    static final String         INFECTIONS_TABLE        = "t2";
    public final Uri            jobsUri;
    private final Uri           infectionsUri;
    /**
     * Guards only open, so two threads cannot both see a null database and run the schema check
     * twice.
     */
    private final Object        lock                    = new Object();
    /**
     * Stays null until open runs, and every data method dereferences it.
     */
    public SQLiteDatabase       database;
    private static volatile ContentProviderHelper instance;

    private StringObfuscator obfuscator = null;

    /**
     * When addJob finds this many jobs it deletes the oldest tenth, which is 1000 rows at the
     * default value.
     */
    private long maxRowCount = 10000;

    // text columns of the jobs table, stored obfuscated
    private static HashSet<String> jobTextColumns = new HashSet<String>() {
        {
            // Stored in lowercase because queryDecrypted lowercases cursor column names before
            // testing membership; the same set picks which selection arguments are encrypted and
            // which legacy columns are encrypted during the upgrade copy.
            add("c3".toLowerCase());
            add("c9".toLowerCase());
        }
    };

    // text columns of the infections table, stored obfuscated
    private static HashSet<String> infectionTextColumns = new HashSet<String>() {
        {
            // Infection text columns that are encrypted on write, decrypted in queryDecrypted and
            // encrypted during the upgrade copy.
            add("c2".toLowerCase());
            add("c3".toLowerCase());
            add("c4".toLowerCase());
        }
    };

    public static final String _ID = "_id";

    private static final String FILE_PATH = "c2";
    static final String IS_DELETED = "c6";
    private static final String INFECTION_PACKAGENAME = "c3";
    private static final String IS_INSTALLED = "c8";

    /**
     * Jobs schema at version 12: c10 defaults to 0, and c11 and c12 stay null until updateJob
     * writes timestamps into them.
     */
    private static final String SQL_CREATE_JOB_TABLE = " CREATE TABLE "
            + JOBS_TABLE + " ( "
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "c1 INTEGER NOT NULL, "
            + "c2 INTEGER NOT NULL,"
            + "c3 TEXT, "
            + "c5 INTEGER, c6 INTEGER, c7 INTEGER, c8 INTEGER, c9 " + "TEXT, "
            + "c4 INTEGER, " + "c10 INTEGER DEFAULT 0,c11 INTEGER,c12 INTEGER "
            + ");";

    /**
     * c2 is UNIQUE ON CONFLICT REPLACE, so inserting a row whose encrypted c2 already exists
     * removes the old row and stores a new one under a new _id. Equality lookups elsewhere compare
     * against encrypt(value), so they match only when encrypting the same text yields the stored
     * value.
     */
    private static final String SQL_CREATE_INFECTIONS_TABLE = " CREATE TABLE "
            + INFECTIONS_TABLE
            + " ( "
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "c1 INTEGER NOT NULL, "
            + "c2 TEXT NOT NULL UNIQUE ON CONFLICT REPLACE, c4 TEXT NOT NULL, c5 INTEGER NOT NULL, "
            + "c3 TEXT, " + "c6 INTEGER DEFAULT 0,"
            + "c7 INTEGER DEFAULT 0,"
            + "c8 INTEGER DEFAULT 0"
            + ");";

    /**
     * Synchronized, so only one instance is built; the context from the first call is kept for all
     * later callers.
     */
    public static synchronized ContentProviderHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ContentProviderHelper(context);
        }
        return instance;
    }

    private ContentProviderHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        jobsUri = ScanContentProvider.getJobsUri(context);
        infectionsUri = ScanContentProvider.getInfectionsUri(context);
        // Encrypt and decrypt for every text column depend on this pair of key inputs.
        obfuscator = new StringObfuscator(
                Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID), context.getPackageName());
    }

    /**
     * Runs for a fresh database, and it is also reused by onUpgrade and by open after dropping
     * both tables.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_JOB_TABLE);
        db.execSQL(SQL_CREATE_INFECTIONS_TABLE);
    }

    /**
     * A jump from 10 to 12 takes the first branch, which creates tables with the full version-12
     * schema including c10 to c12; only a database already at 11 needs the ALTER statements. For
     * example, oldVersion 10 and newVersion 12 take the first branch, while 11 and 12 take the
     * second.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

        // Creating the new tables first gives copyTable a target, and dropping the legacy tables
        // only after both copies keeps their data available to both copies.
        if (oldVersion <= 10 && newVersion >= 11) {

            // create the new tables
            onCreate(database);

            // copy the legacy jobs table into the new one
            HashMap<String, String> jobMapping = new HashMap<String, String>();
            jobMapping.put("_id", "_id");
            jobMapping.put("jobtype", "c1");
            jobMapping.put("status", "c2");
            jobMapping.put("path", "c3");
            jobMapping.put("stop_on_error", "c4");
            jobMapping.put("latesterror", "c5");
            jobMapping.put("currentscancount", "c6");
            jobMapping.put("infectioncount", "c7");
            jobMapping.put("totalnumberoffiles", "c8");
            jobMapping.put("packagename", "c9");

            DatabaseUtilities.copyTable(database, JOBS_TABLE_LEGACY,
                    JOBS_TABLE, jobMapping, obfuscator, jobTextColumns);

            // copy the legacy infections table into the new one
            HashMap<String, String> infectionMapping = new HashMap<String, String>();
            infectionMapping.put("_id", "_id");
            infectionMapping.put("jobid", "c1");
            infectionMapping.put("filePath", "c2");
            infectionMapping.put("infectionname", "c4");
            infectionMapping.put("infectionType", "c5");
            infectionMapping.put("packagename", "c3");
            infectionMapping.put("is_deleted", "c6");
            infectionMapping.put("is_filtered", "c7");
            infectionMapping.put("is_installed_pkg", "c8");

            DatabaseUtilities.copyTable(database, INFECTIONS_TABLE_LEGACY,
                    INFECTIONS_TABLE, infectionMapping, obfuscator,
                    infectionTextColumns);

            // drop the legacy tables
            DatabaseUtilities.dropTable(database, JOBS_TABLE_LEGACY);
            DatabaseUtilities.dropTable(database, INFECTIONS_TABLE_LEGACY);
        } else if (oldVersion == 11 && newVersion == 12) {
            // Adds the three jobs columns that a version-11 table lacks; the infections table is
            // left unchanged.
            database.execSQL("ALTER TABLE "+JOBS_TABLE+" ADD COLUMN c10 INTEGER DEFAULT 0;");
            database.execSQL("ALTER TABLE "+JOBS_TABLE+" ADD COLUMN c11 INTEGER");
            database.execSQL("ALTER TABLE "+JOBS_TABLE+" ADD COLUMN c12 INTEGER");
        }
    }

    /**
     * getWritableDatabase runs onCreate or onUpgrade as needed; if isSchemaValid then fails, both
     * tables are dropped and recreated empty, so all stored jobs and infections are lost.
     */
    @Override
    public final void open() {
        synchronized (lock) {
            if (database == null) {
                database = getWritableDatabase();

                if (isSchemaValid() == false) {
                    DatabaseUtilities.dropTable(database, JOBS_TABLE);
                    DatabaseUtilities.dropTable(database, INFECTIONS_TABLE);
                    this.onCreate(database);
                }
            }
        }
    }

    /**
     * Trims old jobs when the row limit is reached, inserts the job with status 0 and notifies the
     * new job's URI.
     */
    @Override
    public final long addJob(int jobType, String path, boolean requestCancelOnFailure, boolean isOnetime) {

        // Check that we don't go over the maximum row allowed
        long rowCount = DatabaseUtils.queryNumEntries(database, JOBS_TABLE);

        // At the limit, delete the oldest 10% of the jobs.
        if (rowCount >= maxRowCount) {
            // With maxRowCount 10000 this selects the 1000 lowest _id values, which under
            // AUTOINCREMENT are the oldest rows.
            String rows = "SELECT _id from " + JOBS_TABLE + " ORDER BY _id ASC LIMIT " + (maxRowCount / 10);
            // Only those jobs' infections with c6 = 1 are deleted, the others stay. Infections are
            // deleted before jobs because the subquery is evaluated again for each statement, and
            // deleting the jobs first would make it pick the next 1000 jobs.
            String infectionDeleteQuery = "DELETE from " + INFECTIONS_TABLE + " WHERE c6 = 1 AND c1 IN (" + rows + ")";
            String jobDeleteQuery = "DELETE from " + JOBS_TABLE + " WHERE _id IN (" + rows + ")";
            // A failed trim is ignored and the insert still runs.
            try {
                database.execSQL(infectionDeleteQuery);
                database.execSQL(jobDeleteQuery);
            } catch (SQLException e) {
            }
        }

        ContentValues contentValues = new ContentValues();
        contentValues.put("c1", Long.valueOf(jobType));
        contentValues.put("c2", Long.valueOf(0L));
        contentValues.put("c3", obfuscator.encrypt(path));
        // ContentValues stores the boolean, and SQLite keeps it in the INTEGER column c4.
        contentValues.put("c4", Boolean.valueOf(requestCancelOnFailure));
        contentValues.put("c10", Long.valueOf(isOnetime ? 1L : 0L));

        // insert returns -1 on failure, and in that case no notification is sent and -1 reaches
        // the caller.
        long id = database.insert(JOBS_TABLE, null, contentValues);
        if (id != -1) {
            notifyChange(jobsUri, id);
        }

        return id;
    }

    /**
     * Writes status code, path, progress counters and, for type 1 jobs with a package name, c9,
     * then records timestamps depending on the status code.
     */
    @Override
    public final void updateJob(ScanJob job) {
        ContentValues contentValues = new ContentValues();

        int jobCode = ScanResultMapper.toJobCode(job);
        contentValues.put("c2", Long.valueOf(jobCode));

        String path = job.getPath();
        contentValues.put("c3", obfuscator.encrypt(path));
        
        contentValues.put("c5", Long.valueOf(job.resultCode));
        contentValues.put("c6", Long.valueOf(job.filesScanned));
        contentValues.put("c7", Long.valueOf(job.infectionsFound));
        contentValues.put("c8", Long.valueOf(job.totalFiles));
        
        if((job.getJobType() == 1) &&
           (((PackageScanJob)job).packageName != null)){
            contentValues.put("c9", ((PackageScanJob) job).packageName);
            contentValues.put("c9", obfuscator.encrypt(((PackageScanJob) job).packageName));
        }
        
        long currentTime = System.currentTimeMillis();
        // Status code 2 writes c12 on every update, so it holds the latest time that code was
        // stored.
        if(jobCode == 2){
            contentValues.put("c12", Long.valueOf(currentTime));
        }

        // Only this first update's row count decides whether a notification is sent.
        int updateCount = database.update(JOBS_TABLE, contentValues, _ID + " = " + job.jobId, null);
        
        // The "c11 is null" condition keeps the time when code 1 was first stored; later updates
        // with code 1 match no row.
        if(jobCode == 1){
            // set only if not set yet
            ContentValues cVal = new ContentValues();
            cVal.put("c11", Long.valueOf(currentTime));
            database.update(JOBS_TABLE, cVal, _ID + " = " + job.jobId + " AND c11 is null", null);
        }
        
        if (updateCount == 1) { // updated successfully
            notifyChange(jobsUri, job.jobId);
        }
    }

    @Override
    public final void unfilterJobInfections(ScanJob job) {

        if (job.resultCode != 0
                && job.resultCode != 101) {
            // only done for result codes 0 and 101
            return;
        }

        // A null list is replaced by an empty one, and the empty check below then returns.
        ArrayList<String> jobIds = job.items;
        if (job.items == null) {
            job.items = new ArrayList<String>();
            jobIds = job.items;
        }
        if (jobIds == null || jobIds.isEmpty()) {
            return;
        }

        // A single "-1" is the value getActiveInfectionIds returns when no infection is active, so
        // there is nothing to update.
        if (jobIds.size() == 1 && jobIds.get(0).equals("-1")) {
            return;
        }
        for (String item : jobIds) {
        }

        int jobType = job.getJobType();
        String path = job.getPath();
        long jobId = job.jobId;

        ContentValues contentValues = new ContentValues();
        contentValues.put("c6", Integer.valueOf(1));
        contentValues.put("c7", Integer.valueOf(0));

        // Excludes the infections whose c1 equals this job's id, and appendIdFilter limits the
        // rest to the listed ids. For job 7 with items "3" and "9" and type 3 the clause becomes
        // "c1<> ?  AND _id IN ( ?,? )  AND c8 = 1 " with arguments "7", "3", "9".
        StringBuilder whereClause = new StringBuilder("c1<> ? ");
        ArrayList<String> whereArgs = new ArrayList<String>();

        whereArgs.add(String.valueOf(jobId));
        appendIdFilter(jobIds, whereClause, whereArgs);

        int rowsUpdated = 0;
        
        // Types 2 and 4 switch to path matching and return, type 4 passing matchExact so only rows
        // with c8 = 0 are considered; types 3 and 6 keep only rows with c8 = 1; types 5 and 7 add
        // no condition; any other type updates nothing.
        switch (jobType) {

        case 1: {
            whereClause.append(" AND c8 = 1 AND c3 = ? ");
            // The stored c3 is encrypted, so the package name is encrypted before comparison.
            whereArgs.add(obfuscator.encrypt(((PackageScanJob) job).packageName));
            break;
        }
        case 2:
        {
            if(job.items == null){
                job.items = new ArrayList<String>();
            }
            unfilterPathExcept(path, jobId, false, job.items);
            return;
        }
        case 3:
        case 6:
            whereClause.append(" AND c8 = 1 ");
            break;
        case 4: {
            if(job.items == null){
                job.items = new ArrayList<String>();
            }
            unfilterPathExcept(path, jobId, true, job.items);
            return;
        }
        case 5:
        case 7:
            break;
        default:
            whereClause = null;
            whereArgs = null;
            break;
        }

        if (whereClause != null) {
            rowsUpdated = database
                    .update(INFECTIONS_TABLE, contentValues,
                            whereClause.toString(),
                            whereArgs.toArray(new String[whereArgs.size()]));
            if (rowsUpdated > 0) {
                // An id of -1 notifies the infections collection URI with no id appended.
                notifyChange(infectionsUri, -1);
            }
        }
    }

    /**
     * Does nothing for a null or empty list; otherwise adds one placeholder per id and appends the
     * ids to the arguments in the same order.
     */
    private static void appendIdFilter(ArrayList<String> jobIds,
            StringBuilder whereClause, ArrayList<String> whereArgs) {
        if (jobIds != null && !jobIds.isEmpty()) {
            whereClause.append(" AND _id IN ( ");
            for (int i = 0; i < jobIds.size(); i++) {
                whereClause.append("?,");
            }
            // remove last comma
            whereClause.setLength(whereClause.length() - 1);
            whereClause.append(" ) ");
            whereArgs.addAll(jobIds);
        }
    }

    @Override
    public final int unfilterPath(String path) {
        // A job id of -1 matches no AUTOINCREMENT id, which start at 1, so the "c1<> ?" condition
        // excludes no row.
        return unfilterPathExcept(path, -1, false, null);
    }

    /**
     * The stored paths are encrypted, so each candidate row is read, decrypted and compared here,
     * and the matching ids are then updated in one statement.
     */
    private int unfilterPathExcept(String path,long jobId,boolean matchExact,ArrayList<String> otherJobIds) {
        // The trailing slash stops sibling prefixes from matching: for path "/sdcard/a",
        // "/sdcard/a/x" matches while "/sdcard/ab" does not. A null path yields an empty prefix,
        // which every decrypted path starts with.
        String formattedPath =  withTrailingSlash(path);

        ContentValues contentValues = new ContentValues();
        contentValues.put("c6", Integer.valueOf(1));
        contentValues.put("c7", Integer.valueOf(0));

        StringBuilder whereClause = new StringBuilder();
        ArrayList<String> whereArgs = new ArrayList<String>();
        
        whereClause.append("c1<> ? ");
        whereArgs.add(String.valueOf(jobId));

        appendIdFilter(otherJobIds, whereClause, whereArgs);
        
        if(matchExact){
            whereClause.append(" AND c8 = 0 ");
        }

        int updateCount = 0;
        Cursor cursor = database.query(INFECTIONS_TABLE, new String[] {
                _ID, FILE_PATH }, whereClause.toString(), whereArgs.toArray(new String[whereArgs.size()]), null, null, null);
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        String ids = "";
                        do {
                            String filePath = cursor.getString(1);
                            String decryptedPath = obfuscator.decrypt(filePath);

                            if (decryptedPath.equals(path)
                                    || decryptedPath.startsWith(formattedPath)) {
                                String id = cursor.getString(0);
                                ids = ids + id + ", ";
                            }
                        } while (cursor.moveToNext());

                        // Cuts the text at its last comma, so "4, 9, " becomes "4, 9".
                        int commaIndex;
                        if ((commaIndex = ids.lastIndexOf(",")) > -1) {
                            ids = ids.substring(0, commaIndex);
                        }

                        updateCount = database.update(INFECTIONS_TABLE,
                                contentValues, _ID + " IN ( " + ids + ")", null);
                    }
                }
            } finally {
                cursor.close();
            }
        }

        if (updateCount > 0) {
            notifyChange(infectionsUri, -1);
        }
        return updateCount;
    }

    /**
     * Exact match on the encrypted c2 value; a null path updates nothing and returns 0.
     */
    @Override
    public final int unfilterFile(String path) {
        if (path == null) {
            return 0;
        }
        int updateRows = 0;

        ContentValues contentValues = new ContentValues();
        contentValues.put("c6", Long.valueOf(1));
        contentValues.put("c7", Long.valueOf(0));

        updateRows = database.update(INFECTIONS_TABLE, contentValues,
                FILE_PATH + " = ? ", new String[] { obfuscator.encrypt(path) });
        if (updateRows > 0) {
            notifyChange(infectionsUri, -1);
        }

        return updateRows;
    }

    @Override
    public final int unfilterPackage(String packageName) {
        if (packageName == null) {
            return 0;
        }
        int updateRows = 0;

        ContentValues contentValues = new ContentValues();
        contentValues.put("c6", Long.valueOf(1));
        contentValues.put("c7", Long.valueOf(0));

        // Only installed-package rows, with c8 = 1, whose encrypted c3 equals the package name are
        // changed.
        updateRows = database.update(INFECTIONS_TABLE, contentValues,
                INFECTION_PACKAGENAME + " = ? AND " + IS_INSTALLED + "= 1",
                new String[] { obfuscator.encrypt(packageName) });
        if (updateRows > 0) {
            notifyChange(infectionsUri, -1);
        }

        return updateRows;
    }

    private static String withTrailingSlash(String path){
        
        if(path == null){
            return "";
        }
        
        if(path.endsWith("/") == false){
            path = path + "/";
        }
        
        return path;
    }
    
    /**
     * Shared read path for the helper and the provider; the builder must already have its table
     * set, because that table decides which columns are treated as encrypted text.
     */
    public final Cursor queryDecrypted(SQLiteQueryBuilder builder,
            String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {

        String orderBy = sortOrder;
        // With no sort order, results come back in _id order.
        if (sortOrder == null || (sortOrder != null && sortOrder.isEmpty())) {
            orderBy = _ID;
        }

        HashSet<String> columns = new HashSet<String>();
        // Any table other than the jobs table is treated as the infections table.
        if (builder.getTables().equalsIgnoreCase(JOBS_TABLE)) {
            columns.addAll(jobTextColumns);
        } else {
            columns.addAll(infectionTextColumns);
        }

        String[] updatedSelectionArgs = null;
        if (selection != null && selectionArgs != null) {
            updatedSelectionArgs = DatabaseUtilities.obfuscateQueryArgs(
                    obfuscator, columns, selection, selectionArgs);
        }

        Cursor cursor = builder.query(database, projection, selection,
                updatedSelectionArgs, null, null, orderBy);

        if (cursor != null) {
            // The source rows are copied into a MatrixCursor that has the same column names, and
            // the database cursor is closed in the finally block.
            MatrixCursor decryptedCursor = new MatrixCursor(
                    cursor.getColumnNames());
            int columnCount = cursor.getColumnCount();
            try {
                if (cursor.moveToFirst()) {
                    Object[] values = new Object[columnCount];
                    do {
                        for (int i = 0; i < columnCount; ++i) {
                            String columnName = cursor.getColumnName(i)
                                    .toLowerCase();
                            Object value;

                            if (columns.contains(columnName)) {
                                // read it as string so it can be decrypted
                                value = obfuscator.decrypt(cursor.getString(i));
                            } else {
                                // Every column outside the text set, including _id, comes back as
                                // a long.
                                value = cursor.getLong(i);
                            }
                            values[i] = value;
                        }
                        decryptedCursor.addRow(values);

                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
            cursor = decryptedCursor;
        }
        return cursor;
    }

    /**
     * Looks for an existing row, installed packages by c3 with c8 = 1 and other infections by c2,
     * then either updates that row in place or inserts a new row.
     */
    @Override
    public final long saveInfection(Infection infection, long jobId) {

        Cursor cursor = null;
        long infectionId = -1;

        int infectionType = 1;

        // For quarantined infections the lookup compares c3 with infection.path, and that same
        // value is the one written to c3 below.
        if (infection.quarantined) {
            cursor = database.query(INFECTIONS_TABLE, null, INFECTION_PACKAGENAME
                    + "= ? AND " + IS_INSTALLED + "= 1",
                    new String[] { obfuscator.encrypt(infection.path) }, null,
                    null, null);
        } else {
            cursor = database.query(INFECTIONS_TABLE, null, FILE_PATH
                    + "=?",
                    new String[] { obfuscator.encrypt(infection.name) }, null,
                    null, null);
        }

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // c5 is read so a change of infection type can be detected below.
                infectionId = cursor.getLong(cursor.getColumnIndex(_ID));
                infectionType = cursor.getInt(cursor
                        .getColumnIndex("c5"));
            }
            cursor.close();
        }

        ContentValues contentValues = new ContentValues();
        contentValues.put("c1", Long.valueOf(jobId));
        contentValues.put("c2", obfuscator.encrypt(infection.name));
        contentValues.put("c3", obfuscator.encrypt(infection.path));
        contentValues.put("c4", obfuscator.encrypt(infection.hash));
        contentValues.put("c5", Long.valueOf(infection.status));
        // Clearing c6 makes a found infection active again; c7 is not written, so an update keeps
        // the filtered flag and an insert takes the default 0.
        contentValues.put("c6", Long.valueOf(0));
        contentValues.put("c8", Long.valueOf(infection.quarantined ? 1 : 0));

        boolean isNew = true;
        if (infectionId >= 0) { // infection was found

            // infection type has changed, so delete the old one and replace it
            // with new
            if (infectionType != infection.status) {
                database.delete(INFECTIONS_TABLE, _ID + "=?",
                        new String[] { String.valueOf(infectionId) });
            } else {

                isNew = false; // update the existing
                int updateCount = database
                        .update(INFECTIONS_TABLE, contentValues, _ID + "=?",
                                new String[] { String.valueOf(infectionId) });
                // Anything other than exactly one updated row returns -1.
                if (updateCount != 1) { // failed to update
                    infectionId = -1;
                }
            }
        }

        if (isNew) {
            infectionId = database.insert(INFECTIONS_TABLE, null, contentValues);
        }

        // Filtered infections are saved without sending a notification.
        if (infectionId != -1 && isInfectionFiltered(infectionId) == false) {
            notifyChange(infectionsUri, infectionId);
        }
        return infectionId;
    }

    /**
     * Writes only c7 and notifies that infection's URI when a row changed.
     */
    @Override
    public final int setInfectionFiltered(long infectionId, boolean isFiltered) {
        int updateCount = 0;

        ContentValues contentValues = new ContentValues();
        contentValues.put("c7", Integer.valueOf((isFiltered == true) ? 1 : 0));

        updateCount = database.update(INFECTIONS_TABLE, contentValues, _ID
                + " = ? ", new String[] { String.valueOf(infectionId) });

        if (updateCount > 0) {
            notifyChange(infectionsUri, infectionId);

        }

        return updateCount;
    }

    /**
     * Goes through queryDecrypted, and returns false when no row or more than one row matches.
     */
    @Override
    public final boolean isInfectionFiltered(long infectionId) {

        long filterValue = 0;
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

        builder.appendWhere(_ID + " = " + infectionId);
        builder.setTables(INFECTIONS_TABLE);
        Cursor cursor = queryDecrypted(builder, null, null, null, null);

        if (cursor != null) {

            filterValue = 0;
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                filterValue = cursor.getLong(cursor
                        .getColumnIndex("c7"));
            }
            cursor.close();
        }
        return ((filterValue == 1) ? true : false);

    }

    /**
     * Ids of 0 or below, such as the -1 passed after bulk updates, notify the collection URI
     * itself; with no context nothing is sent.
     */
    public final void notifyChange(Uri uri, long id) {

        if (context != null) {

            if (id > 0) {
                uri = Uri.withAppendedPath(uri, String.valueOf(id));
            }

            context.getContentResolver().notifyChange(uri, null);
        }
    }

    /**
     * File path, installed flag and package name, the columns returned by both infection lookups
     * below.
     */
    private static final String[] infectionProjection = new String[] { FILE_PATH,
            IS_INSTALLED, INFECTION_PACKAGENAME };

    /**
     * Matches rows whose c2 or c3 equals the encrypted package name and whose c6 is 0. The
     * condition lives in the builder with quoted values, so queryDecrypted receives no selection
     * and encrypts no arguments.
     */
    @Override
    public final Cursor getActiveInfectionsForPackage(String packageName) {

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(INFECTIONS_TABLE);

        builder.appendWhere("( ");
        builder.appendWhere(FILE_PATH);
        builder.appendWhere(" = ");
        builder.appendWhereEscapeString(obfuscator.encrypt(packageName));

        builder.appendWhere(" OR ");

        builder.appendWhere(INFECTION_PACKAGENAME);
        builder.appendWhere(" = ");
        builder.appendWhereEscapeString(obfuscator.encrypt(packageName));

        builder.appendWhere(" )");

        builder.appendWhere(" AND ");
        builder.appendWhere(IS_DELETED);
        builder.appendWhere(" = 0");

        return queryDecrypted(builder, infectionProjection, null, null, null);
    }

    @Override
    public final Cursor getInfectionsExcluding(ArrayList<String> ignoreList) {

        if (ignoreList != null && ignoreList.size() > 0) {
            Iterator<String> iterator = ignoreList.iterator();
            while (iterator.hasNext()) {
                iterator.next();
            }
        }

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(INFECTIONS_TABLE);
        builder.appendWhere(IS_DELETED);
        builder.appendWhere(" = 0");

        // Each ignored name is encrypted and must differ from both c2 and c3. For the list "a",
        // "b" the condition reads "c6 = 0 AND ( c2 NOT IN (E(a),E(b) ) AND c3 NOT IN (E(a),E(b)
        // ))", where E stands for the quoted encrypted value.
        if (ignoreList != null && ignoreList.size() > 0) {
            builder.appendWhere(" AND ( ");

            Iterator<String> iterator = ignoreList.iterator();
            builder.appendWhere(FILE_PATH);
            builder.appendWhere(" NOT IN (");
            builder.appendWhereEscapeString(obfuscator.encrypt(iterator.next()));

            while (iterator.hasNext()) {
                builder.appendWhere(",");
                builder.appendWhereEscapeString(obfuscator
                        .encrypt(iterator.next()));
            }

            builder.appendWhere(" ) AND ");

            iterator = ignoreList.iterator();
            builder.appendWhere(INFECTION_PACKAGENAME);
            builder.appendWhere(" NOT IN (");
            builder.appendWhereEscapeString(obfuscator.encrypt(iterator.next()));

            while (iterator.hasNext()) {
                builder.appendWhere(",");
                builder.appendWhereEscapeString(obfuscator
                        .encrypt(iterator.next()));
            }

            builder.appendWhere(" ))");
        }

        return queryDecrypted(builder, infectionProjection, null, null, null);
    }

    /**
     * Collects the _id of every row with c6 = 0 as a string.
     */
    @Override
    public final ArrayList<String> getActiveInfectionIds() {

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(INFECTIONS_TABLE);
        builder.appendWhere(IS_DELETED);
        builder.appendWhere(" = 0");

        Cursor cursor = queryDecrypted(builder, new String[] { _ID }, null,
                null, null);

        ArrayList<String> infectionIds = new ArrayList<String>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String infectionId = String.valueOf(cursor.getLong(cursor
                        .getColumnIndex(_ID)));
                infectionIds.add(infectionId);
            }

            cursor.close();
        }
        // The "-1" placeholder is the value unfilterJobInfections checks for when a job list holds
        // no real ids.
        if (infectionIds.isEmpty()) {
            infectionIds.add("-1");
        }

        return infectionIds;
    }

    /**
     * Verify that the text columns expected by the schema can be queried
     * from both tables.
     * 
     * @return true if schema matches.
     */
    private boolean isSchemaValid() {

        // Projects only the text columns of each table, so a table missing any of them makes the
        // query throw.
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(JOBS_TABLE);
        try {
            Cursor cursor = queryDecrypted(builder,
                    jobTextColumns.toArray(new String[jobTextColumns.size()]),
                    null, null, null);
            if (cursor != null) {
                cursor.close();
            }

            builder.setTables(INFECTIONS_TABLE);
            cursor = queryDecrypted(builder, infectionTextColumns
                    .toArray(new String[infectionTextColumns.size()]), null,
                    null, null);

            if (cursor != null) {
                cursor.close();
            }
            return true;
        } catch (Exception e) {
            // Any failure counts as an invalid schema, which makes open drop and recreate both
            // tables.
            return false;
        }
    }
}
