/*
 * Provider handler for the black list table that refuses already-blocked and emergency numbers and
 * keeps Blacklist's in-memory list in step with the table. The constructor posts a first reload of
 * that list, insert checks a single row before handing it to the base class, and bulkInsert writes
 * a batch inside one transaction through a compiled statement, encrypting c0 and c1. bulkInsert
 * ends by calling notifyChange, which reloads the list and notifies observers only when at least
 * one row was written.
 */
package com.telteno.antispam;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;

import com.telteno.common.PhoneNumberUtility;
import com.telteno.ms.cryptography.DataEncryptor;

import java.util.HashSet;

final class BlacklistProviderHandler extends AntispamProviderHandler {
	BlacklistProviderHandler(Context initialContext, AntiSpamDatabaseHelper dbHelherr) {
		super(initialContext, dbHelherr, "black_list_settings", Blacklist.Contacts.contentUri, 0, Blacklist.Contacts.requiredColumns);

        // Load the blocked numbers once the constructor has returned
        BlacklistProviderHandler handler = this;
        // new Handler() binds to the constructing thread's Looper, so the constructor must run on
        // a Looper thread; the reload runs only after the constructor returns.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                Blacklist.reloadBlockedNumbers(handler);
            }
        });

	}

	@Override
	final Uri insert(Uri url, ContentValues initialValues) {
        if(initialValues != null) {
            // check if we are trying to add blocked number
            if(isBlockedEntry(initialValues)) {
                // isBlockedEntry rejects a number already on the list when c2 is absent or 1.
                throw new SQLiteConstraintException(this.context.getString(R.string.result_cannot_insert_blocked_number));
            } else if(PhoneNumberUtility.isEmergencyNumber(initialValues.getAsString("c0"))) {
                throw new SQLiteConstraintException(this.context.getString(R.string.result_cannot_insert_emergency_number));
            }
        }

        // Null values skip both checks and go straight to the base insert.
        return super.insert(url, initialValues);
	}

    @Override
    public final int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase database = null;
        SQLiteStatement insertStatement = null;
        int inserted = 0;
        try {
            database = this.dbHelper.getWritableDatabase();
            DataEncryptor cryptor = this.getEncryptor();

            // The column order fixes the bind indexes: 1 is c0, 2 is c1, and 3 to 5 are c2 to c4.
            String columns = String.format("(%s,%s,%s,%s,%s)", "c0", "c1", "c2", "c3", "c4");
            // One transaction covers the whole batch; endTransaction in finally commits only if
            // setTransactionSuccessful was reached.
            database.beginTransaction();
            insertStatement = database.compileStatement("insert into black_list_settings" + columns + " values (?,?,?,?,?)");
            // Numbers written earlier in this batch. With values "555 1234" then "5551234", the
            // second matches the first through PhoneNumberUtils.compare, phone becomes null and
            // the row is skipped.
            HashSet<String> insertedNumbers = new HashSet<String>();
            for (ContentValues contentValues: values) {
                String phone = contentValues.getAsString("c0");
                // Skip emergency number
                if(PhoneNumberUtility.isEmergencyNumber(phone)) {
                    continue;
                }

                for (String stringNumber : insertedNumbers) {
                    if (PhoneNumberUtils.compare(phone, stringNumber)) {
                        phone = null;
                        break;
                    }
                }

                // it's possible that we have multiple blocked numbers in this
                // list of numbers, we should skip over them
                if(phone != null) {
                    // isBlockedEntry only sees the list from before this batch. Rows added now
                    // reach the list only through the reload in notifyChange.
                    if (isBlockedEntry(contentValues)) {
                        continue;
                    }

                    // c0 is stored encrypted.
                    insertStatement.bindString(1, cryptor.encrypt(phone));

                    // When encryption yields null, column 2 is bound as SQL NULL.
                    String currentSms = cryptor.encrypt(contentValues.getAsString("c1"));
                    if (currentSms == null) {
                        insertStatement.bindNull(2);
                    } else {
                        insertStatement.bindString(2, currentSms);
                    }

                    // Each row must carry integer c2, c3 and c4, since the results of getAsInteger
                    // are unboxed here; all five bindings are set again for every row, so no value
                    // carries over from the previous row.
                    insertStatement.bindLong(3, contentValues.getAsInteger("c2"));
                    insertStatement.bindLong(4, contentValues.getAsInteger("c3"));
                    insertStatement.bindLong(5, contentValues.getAsInteger("c4"));
                    try {
                        if (insertStatement.executeInsert() != -1) {
                            ++inserted;
                            // A row is counted and remembered only when the insert returned a row
                            // id; a constraint failure skips that row and the batch goes on.
                            insertedNumbers.add(phone);
                        }
                    } catch (SQLiteConstraintException e) {
                    }
                }
            }

            database.setTransactionSuccessful();
        } catch (SQLiteException e) {
            // The transaction rolls back, so no row from this batch was written.
            inserted = 0;
        }
        finally {
            if (insertStatement != null) {
                insertStatement.close();
            }
            if(database != null) {
                // Commits or rolls back the batch, depending on whether setTransactionSuccessful
                // ran.
                database.endTransaction();
            }
        }

        this.notifyChange(inserted, uri);
        return inserted;
    }

    @Override
    protected final void notifyChange(int count, Uri uri) {
        // With a count of 0 there is no reload and no notification.
        if (count > 0) {
            // Reload the blacklisted numbers
            Blacklist.reloadBlockedNumbers(this);
            // notify the change
            this.context.getContentResolver().notifyChange(uri, null);
        }
    }

    /**
     * True only when c0 is present, c2 is absent or 1, and the number is already blocked; {c0:
     * "5551234", c2: 0} gives false even if that number is on the list.
     */
    private static boolean isBlockedEntry(ContentValues contentValues) {
        boolean containsInfo = contentValues != null && contentValues.containsKey("c0") &&
                (!(contentValues.containsKey("c2")) || contentValues.getAsInteger("c2") == 1);
        return containsInfo && Blacklist.isBlocked(contentValues.getAsString("c0"));

    }

}
