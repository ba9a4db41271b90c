/*
 * Carries out the table operations the provider routes to it. It encrypts values and selection
 * arguments for the configured columns through DatabaseUtilities and a DataEncryptor that is
 * created lazily, and narrows the selection to one _id for item URIs. It then runs the statement
 * on the shared helper's database and notifies content observers when rows change. After each
 * insert, it trims the table to maxRows entries when that limit is positive.
 */
package com.telteno.antispam;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.telteno.common.DatabaseUtilities;
import com.telteno.ms.cryptography.DataEncryptor;

import java.util.HashSet;

class AntispamProviderHandler
{
    protected final Context context;
    protected final AntiSpamDatabaseHelper dbHelper;
    /**
     * A value of zero or below turns off the trim after insert.
     */
    private final int maxRows;
    private String tableName;
    /**
     * Names of the columns whose values and selection arguments go through the encryptor; the set
     * is handed to DatabaseUtilities unchanged.
     */
    private final HashSet columns;
    private Uri baseUri;
    /**
     * Created on first use by whichever method needs it; getEncryptor gives subclasses this same
     * instance.
     */
    private DataEncryptor encryptor;
    private int insertChangeType = 1;
    private int updateChangeType = 2;
    private int deleteChangeType = 1;

    AntispamProviderHandler(Context context, AntiSpamDatabaseHelper dbHelper, String table, Uri baseUri,
    int maxRows, HashSet columns)
    {
        this.context = context;
        this.dbHelper = dbHelper;
        this.tableName = table;
        this.baseUri = baseUri;
        this.maxRows = maxRows;
        this.columns = columns;
    }

    final MatrixCursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
    String sortOrder)
    {
        // Arguments are converted only when both selection and arguments are present, so that
        // filters on encrypted columns compare like with like.
        if ((selection != null) && (selectionArgs != null))
        {
            // Create the encryptor on first use.
            if (this.encryptor == null)
            this.encryptor = new DataEncryptor(this.context);

            selectionArgs = DatabaseUtilities.encryptSelectionArgs(this.encryptor, this.columns, selection, selectionArgs);
        }

        // For an item URI this adds an id filter in front; for example, .../call_log/7 with
        // selection "c2 > ?" gives "_id = 7 AND c2 > ?".
        StringBuffer buffer = buildSelection(uri, selection);

        SQLiteDatabase db = this.dbHelper.getReadableDatabase();

        // Create the encryptor on first use.
        if (this.encryptor == null)
        this.encryptor = new DataEncryptor(this.context);

        // The wrapper is given the encrypted column set so runQuery knows which columns pass
        // through the encryptor.
        DatabaseUtilities.QueryWrapper query =
        new DatabaseUtilities.QueryWrapper(db, this.tableName, this.encryptor);
        query.encryptedColumns = this.columns;
        query.columns = projection;
        // An empty buffer means no filter and is passed as null, so every row is returned.
        query.selection = (buffer.length() > 0) ? buffer.toString() : null;
        query.selectionArgs = selectionArgs;
        query.orderBy = sortOrder;

        MatrixCursor cursor = DatabaseUtilities.runQuery(query);
        // Registering the request URI lets observers of it receive the notifyChange calls made by
        // insert, update and delete.
        if (cursor != null)
        cursor.setNotificationUri(this.context.getContentResolver(), uri);

        return cursor;
    }

    Uri insert(Uri uri, ContentValues initialValues)
    {
        if (initialValues == null)
        throw new IllegalArgumentException("Initial values is null!");

        // Only directory URIs such as .../sms_log are accepted; an item URI that carries an id is
        // rejected.
        if (uri.getPathSegments().size() != 1)
        throw new IllegalArgumentException("invalid uri for insert");

        if (this.encryptor == null)
        this.encryptor = new DataEncryptor(this.context);

        ContentValues values = DatabaseUtilities.encryptValues(this.encryptor, initialValues, this.columns);

        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        // insertOrThrow raises an exception on a constraint failure, such as a duplicate number in
        // the blocklist's UNIQUE c0 column. A non-positive row id returns null without notifying
        // anyone.
        long rowID = db.insertOrThrow(this.tableName, null, values);
        if (rowID <= 0)
        return null;

        Uri result = ContentUris.withAppendedId(this.baseUri, rowID);

        // Notify provider change.
        this.notifyChange(1, result);

        // Keep at most maxRows entries by deleting the oldest ones
        if (this.maxRows > 0)
        {
            Cursor cursor = null;
            try
            {
                // Fetches at most maxRows + 1 of the newest rows, and a full extra row means the
                // table is over the limit. For example, with maxRows 100 and 101 rows, the last
                // fetched row is the oldest, and deleting _id <= its id leaves 100.
                cursor = db.query(this.tableName, null, null, null, null, null, "_id DESC", Integer.toString(this.maxRows + 1));

                if (cursor != null)
                {
                    int maxID = -1;
                    if (cursor.getCount() > this.maxRows)
                    {
                        if (cursor.moveToLast())
                        maxID = cursor.getInt(cursor.getColumnIndex("_id"));
                    }

                    // Closed before the delete so no cursor stays open on the table; setting it to
                    // null stops the finally block from closing it a second time.
                    cursor.close();
                    cursor = null;

                    if (maxID != -1)
                    db.delete(this.tableName, "_id<=" + maxID, null);
                }
            }

            finally
            {
                if (cursor != null)
                cursor.close();
            }
        }

        return result;
    }

    int delete(Uri uri, String selection, String[] selectionArgs)
    {

        // Same argument conversion as in query, so a delete filtered on an encrypted column
        // matches the stored form.
        if ((selection != null) && (selectionArgs != null))
        {
            // Create the encryptor on first use.
            if (this.encryptor == null)
            this.encryptor = new DataEncryptor(this.context);

            selectionArgs = DatabaseUtilities.encryptSelectionArgs(this.encryptor, this.columns, selection, selectionArgs);

        }

        StringBuffer buffer = buildSelection(uri, selection);

        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        String selectionString = (buffer.length() > 0) ? buffer.toString() : null;
        // A null selection deletes every row in the table.
        int deleted = db.delete(this.tableName, selectionString, selectionArgs);

        // Notify provider change.
        this.notifyChange(deleted, uri);

        return deleted;
    }

    final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        // Create the encryptor on first use.
        if (this.encryptor == null)
        this.encryptor = new DataEncryptor(this.context);

        // The new values are encrypted for the configured columns before being written.
        ContentValues encryptedValues = DatabaseUtilities.encryptValues(this.encryptor, values, this.columns);

        if ((selection != null) && (selectionArgs != null))
        {
            // Create the encryptor on first use.
            if (this.encryptor == null)
            this.encryptor = new DataEncryptor(this.context);

            selectionArgs = DatabaseUtilities.encryptSelectionArgs(this.encryptor, this.columns, selection, selectionArgs);
        }

        StringBuffer buffer = buildSelection(uri, selection);

        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        String selectionString = (buffer.length() > 0) ? buffer.toString() : null;
        // notifyChange fires only when this count of updated rows is positive.
        int affected = db.update(this.tableName, encryptedValues, selectionString, selectionArgs);

        // Notify provider change.
        this.notifyChange(affected, uri);

        return affected;
    }

    int bulkInsert(Uri uri, ContentValues[] values)
    {
        // Reports that no rows were inserted; the provider returns this count unchanged.
        return 0;
    }

    /**
     * count is a row count; insert passes 1. When nothing changed, no notification is sent.
     */
    protected void notifyChange(int count, Uri uri)
    {
        if (count > 0)
        this.context.getContentResolver().notifyChange(uri, null);
    }

    /**
     * Accepts one path segment (the table) or two (the table and an id), and throws for any other
     * count.
     */
    protected int getPathSegmentCount(Uri uri)
    {
        int segments = uri.getPathSegments().size();
        if (segments != 2)
        {
            if (segments != 1)
            throw new IllegalArgumentException("invalid uri");
        }

        return segments;
    }

    protected final DataEncryptor getEncryptor()
    {
        if (this.encryptor == null)
        this.encryptor = new DataEncryptor(this.context);

        return this.encryptor;
    }

    private StringBuffer buildSelection(Uri uri, String selection)
    {
        StringBuffer buffer = new StringBuffer();
        switch (getPathSegmentCount(uri))
        {
            case 1:
            {
                if (!TextUtils.isEmpty(selection))
                buffer.append(selection);
            }
            break;
            case 2:
            {
                // The second segment is used as the row id; for example, black_list_settings/3
                // gives "_id = 3".
                buffer.append("_id = ").append(uri.getPathSegments().get(1));
                if (!TextUtils.isEmpty(selection))
                buffer.append(" AND ").append(selection);
            }
            break;
            default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return buffer;
    }
}
