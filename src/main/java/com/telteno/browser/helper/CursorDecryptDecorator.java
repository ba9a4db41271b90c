package com.telteno.browser.helper;

import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;

import com.telteno.browser.contract.BrowserContract;

public class CursorDecryptDecorator implements Cursor {

    /**
     * The cursor that all calls go to, so moving or closing either object affects both.
     */
    private final Cursor delegate;
    /**
     * Bit i is set when the name of column i is in BrowserContract.encryptedColumns. It is fixed
     * when the object is built.
     */
    private final long encryptedColumnMask;
    private final DataObfuscator obfuscator;

    /**
     * The delegate's column names are read at once, so delegate must not be null.
     */
    public CursorDecryptDecorator(final Cursor delegate, final DataObfuscator obfuscator) {
        this.delegate = delegate;
        long encryptedColumnMask = 0L;
        String[] columnNames = delegate.getColumnNames();
        for(int i = 0; i < columnNames.length; i++) {
            // Sets bit i for each encrypted column. For example, columns [_id, cc1, title, i3] set
            // bits 1 and 3, which gives mask 0b1010, or 10.
            encryptedColumnMask |= (long)(BrowserContract.encryptedColumns.contains(columnNames[i]) ? 1 : 0) << i;
        }
        this.encryptedColumnMask = encryptedColumnMask;
        this.obfuscator = obfuscator;
    }

    /**
     * Navigation and counts come straight from the wrapped cursor, so a row index here is the same
     * row there.
     */
    @Override
    public int getCount() {
        return delegate.getCount();
    }

    @Override
    public int getPosition() {
        return delegate.getPosition();
    }

    @Override
    public boolean move(int offset) {
        return delegate.move(offset);
    }

    @Override
    public boolean moveToPosition(int position) {
        return delegate.moveToPosition(position);
    }

    @Override
    public boolean moveToFirst() {
        return delegate.moveToFirst();
    }

    @Override
    public boolean moveToLast() {
        return delegate.moveToLast();
    }

    @Override
    public boolean moveToNext() {
        return delegate.moveToNext();
    }

    @Override
    public boolean moveToPrevious() {
        return delegate.moveToPrevious();
    }

    @Override
    public boolean isFirst() {
        return delegate.isFirst();
    }

    @Override
    public boolean isLast() {
        return delegate.isLast();
    }

    @Override
    public boolean isBeforeFirst() {
        return delegate.isBeforeFirst();
    }

    @Override
    public boolean isAfterLast() {
        return delegate.isAfterLast();
    }

    /**
     * Indexes come from the wrapped cursor, so they line up with the bit positions used to build
     * the mask.
     */
    @Override
    public int getColumnIndex(String columnName) {
        return delegate.getColumnIndex(columnName);
    }

    @Override
    public int getColumnIndexOrThrow(String columnName)
            throws IllegalArgumentException {
        return delegate.getColumnIndexOrThrow(columnName);
    }

    @Override
    public String getColumnName(int columnIndex) {
        return delegate.getColumnName(columnIndex);
    }

    @Override
    public String[] getColumnNames() {
        return delegate.getColumnNames();
    }

    @Override
    public int getColumnCount() {
        return delegate.getColumnCount();
    }

    @Override
    public byte[] getBlob(int columnIndex) {
        return delegate.getBlob(columnIndex);
    }

    @Override
    public String getString(int columnIndex) {
        // Tests the column's bit. With mask 10, index 1 gives (10 >> 1) & 1 = 1, so the value is
        // decrypted; index 2 gives 0, so the value is returned as stored.
        if((((encryptedColumnMask >> columnIndex) & 1L) == 1)) {
            String value = delegate.getString(columnIndex);
            // A null stored value stays null and is never sent to decrypt.
            return value != null ? this.obfuscator.decrypt(value) : null;
        } else {
            return delegate.getString(columnIndex);
        }
    }

    @Override
    public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
        delegate.copyStringToBuffer(columnIndex, buffer);
    }

    @Override
    public short getShort(int columnIndex) {
        return delegate.getShort(columnIndex);
    }

    @Override
    public int getInt(int columnIndex) {
        return delegate.getInt(columnIndex);
    }

    @Override
    public long getLong(int columnIndex) {
        return delegate.getLong(columnIndex);
    }

    @Override
    public float getFloat(int columnIndex) {
        return delegate.getFloat(columnIndex);
    }

    @Override
    public double getDouble(int columnIndex) {
        return delegate.getDouble(columnIndex);
    }

    /**
     * Reports the type of the stored value as the wrapped cursor sees it.
     */
    @Override
    public int getType(int columnIndex) {
        return delegate.getType(columnIndex);
    }

    @Override
    public boolean isNull(int columnIndex) {
        return delegate.isNull(columnIndex);
    }

    @Override
    public void deactivate() {
        delegate.deactivate();
    }

    @Override
    public boolean requery() {
        return delegate.requery();
    }

    /**
     * Closing releases the wrapped cursor. The wrapper holds nothing else that needs releasing.
     */
    @Override
    public void close() {
        delegate.close();
    }

    @Override
    public boolean isClosed() {
        return delegate.isClosed();
    }

    @Override
    public void registerContentObserver(ContentObserver observer) {
        delegate.registerContentObserver(observer);
    }

    @Override
    public void unregisterContentObserver(ContentObserver observer) {
        delegate.unregisterContentObserver(observer);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        delegate.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        delegate.unregisterDataSetObserver(observer);
    }

    @Override
    public void setNotificationUri(ContentResolver cr, Uri uri) {
        delegate.setNotificationUri(cr, uri);
    }

    @Override
    public boolean getWantsAllOnMoveCalls() {
        return delegate.getWantsAllOnMoveCalls();
    }

    @Override
    public Bundle getExtras() {
        return delegate.getExtras();
    }

    @Override
    public Uri getNotificationUri() {
        return delegate.getNotificationUri();
    }

    @Override
    public void setExtras(Bundle extras) {
        delegate.setExtras(extras);
    }

    @Override
    public Bundle respond(Bundle extras) {
        return delegate.respond(extras);
    }

}
