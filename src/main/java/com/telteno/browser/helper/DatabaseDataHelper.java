/*
 * Builds in-memory copies of cursor rows whose string columns match regular expressions, up to a
 * row limit. ColumnFilter tests one column. MultiColumnORFilter keeps a row when any of its
 * ColumnFilters matches. Both read the source cursor forward from its current position and copy
 * each kept row into a new MatrixCursor with the same column names, using readValue to keep each
 * field's type.
 */
package com.telteno.browser.helper;

import android.database.Cursor;
import android.database.MatrixCursor;

import java.util.regex.Pattern;

public final class DatabaseDataHelper {

    public static final class MultiColumnORFilter
            implements CursorFilter {
        private final ColumnFilter[] filters;

        public MultiColumnORFilter(final ColumnFilter... filters) {
            this.filters = filters;
        }

        @Override
        public final MatrixCursor filter(final Cursor from, final int count) {
            final String columnNames[] = from.getColumnNames();
            MatrixCursor filteredCursor = new MatrixCursor(columnNames);
            for (ColumnFilter filter : filters) {
                // Finds each filter's column index in this cursor and overwrites the index stored
                // in the shared ColumnFilter objects.
                filter.columnIndex = from.getColumnIndex(filter.columnName);
            }

            int rowCount = 0;
            CURSOR_LOOP:
            while (from.moveToNext() && rowCount < count) {
                for (ColumnFilter filter : filters) {
                    final String string = from.getString(filter.columnIndex);
                    if (string != null && filter.pattern.matcher(string).matches()) {
                        rowCount++;
                        MatrixCursor.RowBuilder newRow = filteredCursor.newRow();
                        for (int i = 0; i < columnNames.length; i++) {
                            newRow.add(readValue(from, i));
                        }
                        // Skips the remaining filters, so a row matched by several filters is
                        // copied only once.
                        continue CURSOR_LOOP;
                    }
                }
            }
            return filteredCursor;
        }
    }

    /**
     * Boxes each field by its stored type: integers as Long, floats as Float, strings and blobs as
     * they are, and null fields as null.
     */
    public static final Object readValue(final Cursor from, final int columnNo) {
        switch (from.getType(columnNo)) {
            case Cursor.FIELD_TYPE_BLOB:
                return from.getBlob(columnNo);
            case Cursor.FIELD_TYPE_FLOAT:
                return from.getFloat(columnNo);
            case Cursor.FIELD_TYPE_INTEGER:
                return from.getLong(columnNo);
            case Cursor.FIELD_TYPE_STRING:
                return from.getString(columnNo);
        }
        return null;
    }

    public static final class ColumnFilter implements CursorFilter {
        /**
         * Set from columnName before any rows are read, either by filter below or by
         * MultiColumnORFilter. It is package-private so that class can assign it.
         */
        int columnIndex;
        final Pattern pattern;
        private final String columnName;

        public ColumnFilter(final String columnName, final String pattern) {
            this.columnName = columnName;
            this.pattern = Pattern.compile(pattern);
        }

        @Override
        public final MatrixCursor filter(final Cursor from, final int count) {
            columnIndex = from.getColumnIndex(columnName);
            final String[] columnNames = from.getColumnNames();
            MatrixCursor filteredCursor = new MatrixCursor(columnNames);
            int rowCount = 0;
            while (from.moveToNext() && rowCount < count) {
                final String string = from.getString(columnIndex);
                // matches() needs the whole value to fit the pattern, so the pattern abc rejects
                // xabc. Null values never match.
                if (string != null && pattern.matcher(string).matches()) {
                    rowCount++;
                    MatrixCursor.RowBuilder newRow = filteredCursor.newRow();
                    for (int i = 0; i < columnNames.length; i++) {
                        newRow.add(readValue(from, i));
                    }
                }
            }
            return filteredCursor;
        }
    }

    public interface CursorFilter {
        MatrixCursor filter(Cursor from, int count);
    }
}
