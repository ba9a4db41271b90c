/*
 * Exposes the jobs and infections tables read-only through content URIs under the authority
 * "<package>.ScanContentProvider"; insert, update and delete all throw IllegalAccessError.
 * onCreate registers the URI patterns and opens the shared ContentProviderHelper. query turns a
 * URI into a table and where clause, reads through queryDecrypted and registers the URI for change
 * notifications, which the helper sends after its writes.
 */
package com.telteno.ufo.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.List;

public class ScanContentProvider extends ContentProvider {

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int JOBS = 1;
    private static final int JOB_ID = 2;
    private static final int INFECTIONS = 3;
    private static final int INFECTION_ID = 4;
    private static final int ALL_INFECTIONS = 5;
    private static final int ALL_INFECTION_ID = 6;
    
    private final String tag = ScanContentProvider.class.getSimpleName();
    /**
     * Built once from the first context and shared with ContentProviderHelper, whose constructor
     * reads them.
     */
    private static Uri jobsUri;
    private static Uri infectionsUri;
    private static ContentProviderHelper helper;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new IllegalAccessError("Delete is not allowed");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new IllegalAccessError("Insert is not allowed.");
    }

    @Override
    public boolean onCreate() {

        String authority = getContext().getPackageName() +".ScanContentProvider";
        // Stripping the slash leaves "jobs" and "infections", the last path segments of the URIs
        // built below.
        String jobsPath = "/jobs".replace("/", ""); // remove all slashes for DB tables
        String infectionsPath = "/infections".replace("/", ""); // remove all slashes for DB tables

        uriMatcher.addURI(authority, jobsPath, JOBS);
        uriMatcher.addURI(authority, jobsPath + "/#", JOB_ID);
        uriMatcher.addURI(authority, infectionsPath, INFECTIONS);
        uriMatcher.addURI(authority, infectionsPath + "/#", INFECTION_ID);
        // "alltime" is not numeric, so it never matches the "/#" patterns; for example,
        // ".../infections/alltime/5" matches ALL_INFECTION_ID.
        uriMatcher.addURI(authority, infectionsPath + "/alltime", ALL_INFECTIONS);
        uriMatcher.addURI(authority, infectionsPath + "/alltime/#", ALL_INFECTION_ID);

        // getInstance always returns an instance, so opening the database here makes
        // helper.database available before the first query.
        helper = ContentProviderHelper.getInstance(getContext());
        if (helper != null) {
            helper.open();
            return true;
        }
        
        return false;
    }


    protected static Uri getJobsUri(Context context) {
    	
    	if(jobsUri == null){
    		jobsUri = Uri.parse("content://" + context.getPackageName() + ".ScanContentProvider/jobs");
    	}
    	return jobsUri;
    }

    protected static Uri getInfectionsUri(Context context) {
    	if(infectionsUri == null){
    		infectionsUri = Uri.parse("content://" + context.getPackageName() + ".ScanContentProvider/infections");
    	}
    	return infectionsUri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        // Strict mode makes the builder reject some malformed selections passed in by callers.
        builder.setStrict(true);

        String table = "";

        switch (uriMatcher.match(uri)) {
            case JOBS:
                /**
                 * This is null as we want to return all available columns.
                 */
                builder.setProjectionMap(null);
                table = ContentProviderHelper.JOBS_TABLE;
                break;
            case JOB_ID:
                // Segment 1 is the number matched by "#".
                builder.appendWhere("_ID = " + uri.getPathSegments().get(1));
                table = ContentProviderHelper.JOBS_TABLE;
                break;

            // Plain infection URIs hide rows with c6 set, while "alltime" URIs also return them.
            case INFECTIONS:
            	builder.appendWhere(ContentProviderHelper.IS_DELETED 
            			+ " = 0");
            	// falls through to select the infections table
            case ALL_INFECTIONS:
            	table = ContentProviderHelper.INFECTIONS_TABLE ; 
                builder.setProjectionMap(null);
                break;
            case INFECTION_ID:
            	// Ends with AND because the shared code below appends the id condition, giving "c6
            	// = 0 AND _id = 5".
            	builder.appendWhere(ContentProviderHelper.IS_DELETED 
            			+ " = 0 AND ");
            	// falls through to add the id condition
            case ALL_INFECTION_ID:
            	table = ContentProviderHelper.INFECTIONS_TABLE ; 
                List<String> pathSegments = uri.getPathSegments();
                builder.appendWhere(ContentProviderHelper._ID + " = "
                        + pathSegments.get(pathSegments.size() - 1));
                break;

            default:
                throw new IllegalArgumentException("Invalid URI " + uri);
        }
        // Set after the switch because queryDecrypted chooses the text columns to decrypt from
        // this table name.
        builder.setTables(table);

        Cursor cursor = helper.queryDecrypted(builder, projection, selection, selectionArgs,sortOrder);

        if (cursor != null) {
            if (getContext() != null) {
                // watch the uri for changes
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
            }
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new IllegalAccessError("Update is not allowed.");
    }
}
