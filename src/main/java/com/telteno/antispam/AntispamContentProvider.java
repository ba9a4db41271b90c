/*
 * Exposes the anti-spam tables through content URIs under one authority, routing each call by its
 * UriMatcher code to a handler object. onCreate registers seven codes. The blocklist, call log and
 * SMS log each have a directory path and a /# item path that share one handler, while settings has
 * only a directory path. All handlers share one AntiSpamDatabaseHelper. The routing methods are
 * synchronized on the provider and throw IllegalArgumentException for an unmatched URI, and
 * bulkInsert checks the caller through SignatureProtectionHelper before routing.
 */
package com.telteno.antispam;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.MatrixCursor;
import android.net.Uri;

import com.telteno.common.SecuredContentProvider;
import com.telteno.common.SignatureProtectionHelper;

import java.util.HashMap;

public final class AntispamContentProvider extends SecuredContentProvider
{
    /**
     * These codes are keys into providerHandlers and also case labels in doGetType, so they have
     * to stay compile-time constants.
     */
    private final int blacklistCode = 1;
    private final int blacklistItemCode = 2;
    private final int callLogCode = 3;
    private final int callLogItemCode = 4;
    private final int smsLogCode = 5;
    private final int smsLogItemCode = 6;
    private final int settingsCode = 7;
    private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Filled only in onCreate; a code with no entry here makes the routing methods throw.
     */
    private final HashMap<Integer, AntispamProviderHandler> providerHandlers = new HashMap<Integer, AntispamProviderHandler>();

    @Override
    public final synchronized boolean onCreate()
    {
        // Clearing lets a repeated onCreate rebuild the handler map from nothing.
        this.providerHandlers.clear();

        Context context = getContext();
        // One helper is shared, so every handler works on the same database.
        AntiSpamDatabaseHelper databaseHelper = new AntiSpamDatabaseHelper(context);

        this.uriMatcher.addURI("com.telteno.ms.connect.antispam.antispamprovider",
        "black_list_settings", this.blacklistCode);

        // The list and item codes map to the same handler, which tells them apart by the number of
        // path segments.
        BlacklistProviderHandler blacklistProviderHandler = new BlacklistProviderHandler(context, databaseHelper);
        this.providerHandlers.put(this.blacklistCode, blacklistProviderHandler);

        this.uriMatcher.addURI("com.telteno.ms.connect.antispam.antispamprovider",
        "black_list_settings/#", this.blacklistItemCode);

        this.providerHandlers.put(this.blacklistItemCode, blacklistProviderHandler);

        this.uriMatcher.addURI("com.telteno.ms.connect.antispam.antispamprovider", "call_log", this.callLogCode);

        // The call log handler is given its table, its base URI for building inserted-row URIs,
        // and its encrypted column set.
        CallSmsLogProviderHandler callLogProviderHandler = new CallSmsLogProviderHandler(context, databaseHelper,
        "call_log", CallSmsLog.Call.contentUri, CallSmsLog.Call.requiredColumns);
        this.providerHandlers.put(this.callLogCode, callLogProviderHandler);

        this.uriMatcher.addURI("com.telteno.ms.connect.antispam.antispamprovider", "call_log/#",
        this.callLogItemCode);

        this.providerHandlers.put(this.callLogItemCode, callLogProviderHandler);

        this.uriMatcher.addURI("com.telteno.ms.connect.antispam.antispamprovider", "sms_log", this.smsLogCode);

        CallSmsLogProviderHandler smsLogProviderHandler = new CallSmsLogProviderHandler(context, databaseHelper,
        "sms_log", CallSmsLog.Sms.contentUri, CallSmsLog.Sms.requiredColumns);
        this.providerHandlers.put(this.smsLogCode, smsLogProviderHandler);

        this.uriMatcher.addURI("com.telteno.ms.connect.antispam.antispamprovider", "sms_log/#",
        this.smsLogItemCode);

        this.providerHandlers.put(this.smsLogItemCode, smsLogProviderHandler);

        this.uriMatcher.addURI("com.telteno.ms.connect.antispam.antispamprovider", "settings",
        this.settingsCode);

        SettingsProviderHandler settingsProviderHandler = new SettingsProviderHandler(context, databaseHelper);
        this.providerHandlers.put(this.settingsCode, settingsProviderHandler);

        return true;
    }

    @Override
    public final synchronized MatrixCursor doQuery(Uri uri, String[] projection, String selection,
    String[] selectionArgs, String sortOrder)
    {
        // match returns NO_MATCH for an unknown path. No handler is stored under that code, so get
        // returns null and the call is rejected.
        AntispamProviderHandler handler = this.providerHandlers.get(this.uriMatcher.match(uri));
        if (handler == null)
        throw new IllegalArgumentException("Unknown URI " + uri);

        return handler.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public final String doGetType(Uri uri)
    {
        // Codes without a case, including NO_MATCH, fall through and return null, the same result
        // settings returns explicitly.
        String result = null;
        switch (this.uriMatcher.match(uri))
        {
            case blacklistCode:
            {
                result = "vnd.android.cursor.dir/vnd.telteno.blacklistitem";
            }
            break;
            case blacklistItemCode:
            {
                result = "vnd.android.cursor.item/vnd.telteno.blacklistitem";
            }
            break;
            case callLogCode:
            {
                result = "vnd.android.cursor.dir/vnd.telteno.calllogitem";
            }
            break;
            case callLogItemCode:
            {
                result = "vnd.android.cursor.item/vnd.telteno.calllogitem";
            }
            break;
            case smsLogCode:
            {
                result = "vnd.android.cursor.dir/vnd.telteno.smslogitem";
            }
            break;
            case smsLogItemCode:
            {
                result = "vnd.android.cursor.item/vnd.telteno.smslogitem";
            }
            break;
            case settingsCode:
            {
                result = null;
            }
            break;
        }

        return result;
    }

    @Override
    public final synchronized Uri doInsert(Uri uri, ContentValues initialValues)
    {
        AntispamProviderHandler handler = this.providerHandlers.get(this.uriMatcher.match(uri));
        if (handler == null)
        throw new IllegalArgumentException("Unknown URI " + uri);

        return handler.insert(uri, initialValues);
    }

    @Override
    public final synchronized int doDelete(Uri uri, String selection, String[] selectionArgs)
    {
        AntispamProviderHandler handler = this.providerHandlers.get(this.uriMatcher.match(uri));
        if (handler == null)
        throw new IllegalArgumentException("Unknown URI " + uri);

        return handler.delete(uri, selection, selectionArgs);
    }

    @Override
    public final synchronized int doUpdate(Uri uri, ContentValues values, String selection,
    String[] selectionArgs)
    {
        AntispamProviderHandler handler = this.providerHandlers.get(this.uriMatcher.match(uri));
        if (handler == null)
        throw new IllegalArgumentException("Unknown URI " + uri);

        return handler.update(uri, values, selection, selectionArgs);
    }

    @Override
    public final synchronized int bulkInsert(Uri uri, ContentValues[] values)
    {
        // The signature check comes before URI matching, so a disallowed caller gets
        // SecurityException even for an unknown URI.
        boolean accessGranted = SignatureProtectionHelper.getInstance().isCallerAllowed();
        if (!accessGranted)
        {
            throw new SecurityException("caller not allowed");
        }

        AntispamProviderHandler handler = this.providerHandlers.get(this.uriMatcher.match(uri));
        if (handler == null)
        throw new IllegalArgumentException("Unknown URI " + uri);

        return handler.bulkInsert(uri, values);
    }
}
