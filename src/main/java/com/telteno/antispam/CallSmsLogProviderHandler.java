package com.telteno.antispam;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import java.util.HashSet;

/**
 * Shared handler for the SMS and call log tables.
 */
public class CallSmsLogProviderHandler extends AntispamProviderHandler {

	CallSmsLogProviderHandler(Context context, AntiSpamDatabaseHelper databaseHelper, String tableName, Uri uri,
			HashSet<String> requiredColumn) {
		super(context, databaseHelper, tableName, uri, 30,
				requiredColumn);
	}
	
	@Override
	final Uri insert(Uri url, ContentValues initialValues) {
		// Null values are rejected here instead of being passed to the base insert.
		if(initialValues == null) {
			throw new IllegalArgumentException("Initial values is null!");
		}
		
		/*
		 * The time column (c2) is filled in with the current time unless the
		 * caller already set it
		 */
		if(initialValues.containsKey("c2") == false) {
		    // This writes into the caller's ContentValues object.
		    initialValues.put("c2", System.currentTimeMillis());
		}
		return super.insert(url, initialValues);
	}
}
