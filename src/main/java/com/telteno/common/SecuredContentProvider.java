/*
 * Base content provider that gates each of the five standard entry points behind
 * SignatureProtectionHelper.isCallerAllowed. An allowed call is forwarded unchanged to the
 * matching abstract do method that a subclass implements. A refused call throws SecurityException,
 * which reaches the client instead of a result, so subclasses write only the do methods and never
 * see refused calls.
 */
package com.telteno.common;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public abstract class SecuredContentProvider extends ContentProvider{

	@Override
	public Cursor query(Uri uri, String[] projection, String userWhere, String[] whereArgs, String sortOrder) {
		// The check runs on every call rather than once, because each request may come from a
		// different caller.
		SignatureProtectionHelper protector = SignatureProtectionHelper.getInstance();
		if (protector.isCallerAllowed()) {
			return doQuery(uri, projection, userWhere, whereArgs, sortOrder);
		}
		else {
			throw new SecurityException("Caller not allowed");
		}
	}

	@Override
	public String getType(Uri uri) {
		SignatureProtectionHelper protector = SignatureProtectionHelper.getInstance();
		if (protector.isCallerAllowed()) {
			return doGetType(uri);
		}
		else {
			throw new SecurityException("Caller not allowed");
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SignatureProtectionHelper protector = SignatureProtectionHelper.getInstance();
		if (protector.isCallerAllowed()) {
			return doInsert(uri, values);
		}
		else {
			throw new SecurityException("Caller not allowed");
		}
	}

	@Override
	public int delete(Uri uri, String userWhere, String[] whereArgs) {
		SignatureProtectionHelper protector = SignatureProtectionHelper.getInstance();
		if (protector.isCallerAllowed()) {
			return doDelete(uri, userWhere, whereArgs);
		}
		else {
			throw new SecurityException("Caller not allowed");
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String userWhere, String[] whereArgs) {
		SignatureProtectionHelper protector = SignatureProtectionHelper.getInstance();
		if (protector.isCallerAllowed()) {
			return doUpdate(uri, values, userWhere, whereArgs);
		}
		else {
			throw new SecurityException("Caller not allowed");
		}
	}

	/**
	 * Query results must be built as an in-memory MatrixCursor, a narrower type than the Cursor
	 * that the query override returns.
	 */
	public abstract MatrixCursor doQuery(Uri uri, String[] projection, String userWhere, String[] whereArgs, String sortOrder);
	public abstract String doGetType(Uri uri);
	public abstract Uri doInsert(Uri uri, ContentValues values);
	public abstract int doDelete(Uri uri, String userWhere, String[] whereArgs);
	public abstract int doUpdate(Uri uri, ContentValues values, String userWhere, String[] whereArgs);

}
