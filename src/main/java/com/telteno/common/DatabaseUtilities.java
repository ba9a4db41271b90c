package com.telteno.common;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;

import com.telteno.ms.cryptography.DataEncryptor;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Helpers for tables whose chosen columns hold encrypted text. Values are encrypted on the way in
 * and decrypted on the way out, so any sorting has to happen in memory after decryption.
 */
public final class DatabaseUtilities
{
    private final static Pattern whitespaceParenPattern;
    static
    {
        // Strips spaces and parentheses so that a part such as "(name = ?)" reduces to "name=?".
        whitespaceParenPattern = Pattern.compile("[ ()]");
    }

    /**
     * Copies data from the given sourceTable to the given destTable in the
     * same database, encrypting the given encrypted destination columns in the
     * process. Optionally, the given columnMap provides the mapping between the
     * source columns and destination columns, and it specifies the data to be
     * copied. If columnMap is null, it is assumed that all data of all columns
     * within the source table will be copied. The source and destination tables
     * NEED NOT HAVE THE SAME SCHEMA.
     * 
     * @param sourceDb      The database containing the source and destination tables.
     * @param sourceTable   The name of the table with the source data.
     * @param destTable     The name of the table to which the copied data is to be written.
     * @param columnMap     Maps columns from the source table to the destination table.
     * @param encryptor      Handles encryption services.
     * @param encryptedDestColumns     The names of the encrypted columns in the destination table.
     */
    public static void copyTableDecrypted(
            final SQLiteDatabase sourceDb,
            final String sourceTable,
            final String destTable,
            final HashMap columnMap,
            final DataEncryptor encryptor,
            final HashSet encryptedDestColumns)
    {
        Cursor cursor = null;
        try
        {
            // Every value is read with getString, so it is written to the destination as text.
            cursor = sourceDb.query(sourceTable, null, null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst())
            {
                final int numberOfColumns = cursor.getColumnCount();
                do
                {
                    final ContentValues valuesToInsert = new ContentValues();
                    for (int i = 0; i < numberOfColumns; i++)
                    {
                        final String sourceColumnName = cursor.getColumnName(i);
                        String destColumnName;
                        if (columnMap != null)
                        {
                            // Source columns with no entry in columnMap are left out of the copy.
                            destColumnName = (String)columnMap.get(sourceColumnName);
                        }
                        else
                        {
                            destColumnName = sourceColumnName;
                        }
                        if (destColumnName != null)
                        {
                            String stringValue = cursor.getString(i);
                            if (encryptor != null && encryptedDestColumns != null)
                            {
                                if (encryptedDestColumns.contains(destColumnName))
                                {
                                    stringValue = encryptor.encrypt(stringValue);
                                }
                            }
                            valuesToInsert.put(destColumnName, stringValue);
                        }
                    }
                    // A row in which no column was mapped is not inserted.
                    if (valuesToInsert.size() > 0)
                    {
                        final long insertResult = sourceDb.insert(destTable, null, valuesToInsert);
                        // insert returns -1 on failure. Throwing stops the copy part way through,
                        // and rows already inserted stay unless the caller wraps the copy in a
                        // transaction.
                        if (insertResult == -1)
                        {
                            throw new SQLiteException();
                        }
                    }
                }
                while (cursor.moveToNext());
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    /**
     * Called to drop a table from the given database.
     */
    public static void dropTable(final SQLiteDatabase db, final String table)
    {
        db.execSQL("DROP TABLE IF EXISTS " + table);
    }

    /**
     * Decrypts the data in the given database cursor that is in the given list
     * of encrypted columns.
     * 
     * @param encryptor         Handles encryption services.
     * @param cursor            The cursor containing the data to be decrypted.
     * @param encryptedColumns  The names of the encrypted columns in the table for which the cursor holds data.
     */
    public static MatrixCursor decryptCursor(final DataEncryptor encryptor,
            final Cursor cursor,
            final HashSet encryptedColumns)
    {
        // The result keeps the source column names, and every value becomes a String or null.
        // encryptedColumns must not be null. The source cursor is left on its last row and is not
        // closed.
        final MatrixCursor cursorToReturn = new MatrixCursor(cursor.getColumnNames());
        if (cursor.moveToFirst())
        {
            do
            {
                final Object row[] = new Object[cursor.getColumnCount()];
                for (int i = 0; i < cursor.getColumnCount(); ++i)
                {
                    final String column = cursor.getColumnName(i);
                    String decryptedData = cursor.getString(i);
                    if (encryptedColumns.contains(column))
                    {
                        decryptedData = encryptor.decrypt(decryptedData);
                    }
                    row[i] = decryptedData;
                }
                cursorToReturn.addRow(row);
            }
            while (cursor.moveToNext());
        }

        return cursorToReturn;
    }

    /**
     * Copies the given ContentValues object, then encrypts the data in the
     * given list of encrypted columns of the copy.
     * 
     * @param encryptor         Handles encryption services.
     * @param values            The ContentValues object holding the data to be encrypted.
     * @param encryptedColumns  A set of the names of the columns containing the data to be encrypted. 
     */
    public static ContentValues encryptValues(final DataEncryptor encryptor,
            final ContentValues values,
            final HashSet encryptedColumns)
    {
        // Works on a copy so the caller's values stay plaintext. Listed columns that values lacks
        // are skipped.
        final ContentValues valuesToReturn = new ContentValues(values);

        final HashSet ecSet = (HashSet) encryptedColumns;
        for (Object o : ecSet)
        {
            final String ecName = (String) o;
            if (valuesToReturn.containsKey(ecName))
            {
                valuesToReturn.put(ecName, encryptor.encrypt(valuesToReturn.getAsString(ecName)));
            }
        }

        return valuesToReturn;
    }

    /**
     * Encrypts all of the selection args that are matched to columns using the
     * test: col=? and whose columns are in the list of encrypted columns.
     * 
     * @param encryptor         Handles encryption services.
     * @param encryptedColumns  A set of the names of the columns containing the data to be encrypted.
     * @param selection         The selection to search for the containment tests.
     * @param selectionArgs     The arguments to match to the '?'s in the selection.
     */
    public static String[] encryptSelectionArgs(final DataEncryptor encryptor,
            final HashSet encryptedColumns,
            final String selection,
            final String[] selectionArgs)
    {
        // The (?i) flag covers both alternatives, so " and " and " or " also split. Operators must
        // have spaces on both sides. selection and selectionArgs must be non-null.
        final String[] selectionParts = selection.split("(?i) AND | OR ");  // Case insensitive.
        // Cloned so the caller's array keeps its plaintext values.
        final String[] selectionArgsToReturn = selectionArgs.clone();
        int selectionArgsIndex = 0;
        for (String selectionPart : selectionParts)
        {
            // Example: "name = ? AND (age=?)" gives the parts "name=?" and "age=?", so the columns
            // are name and age.
            selectionPart = whitespaceParenPattern.matcher(selectionPart).replaceAll("");
            if (selectionPart.endsWith("=?") && selectionPart.indexOf('?') == selectionPart.length() - 1)
            {
                final String columnName = selectionPart.substring(0, selectionPart.length()-2);
                if (columnName != null && encryptedColumns.contains(columnName))
                {
                    // Placeholders beyond the supplied arguments are left alone.
                    if (selectionArgsIndex < selectionArgsToReturn.length)
                    {
                        selectionArgsToReturn[selectionArgsIndex] =
                            encryptor.encrypt(selectionArgsToReturn[selectionArgsIndex]);
                    }
                }
            }
            // Advances once for every placeholder in the part, encrypted or not, so the index
            // follows the position of the matching argument.
            for (int c = selectionPart.indexOf('?'); c >= 0; c = selectionPart.indexOf('?', c + 1))
            {
                ++selectionArgsIndex;
            }
        }

        return selectionArgsToReturn;
    }

    /* Sorts the cursor, decrypting the columns that are in the decrypt list. */
    private static MatrixCursor sortDecryptedCursor(final Cursor cursor,
            final DataEncryptor encryptor,
            final Set encryptedColumns,
            final String sortClause)
    {
        // The TreeSet orders rows as they are added, using the parsed sort clause.
        final Comparator<Object[]> rowComparator = new RowComparator(cursor, sortClause);
        final SortedSet<Object[]> sortedSet = new TreeSet<Object[]>(rowComparator);
        final int numColumns = cursor.getColumnCount();

        final MatrixCursor matrixCursor = new MatrixCursor(cursor.getColumnNames());
        if (cursor.moveToFirst())
        {
            do
            {
                final Object[] values = new Object[numColumns];
                for (int i = 0; i < numColumns; ++i)
                {
                    final String columnName = cursor.getColumnName(i);
                    if (encryptedColumns != null && encryptedColumns.contains(columnName))
                    {
                        // Decrypted before sorting so that the order follows plaintext rather than
                        // ciphertext.
                        values[i] = encryptor.decrypt(cursor.getString(i));
                    }
                    else
                    {
                        values[i] = cursor.getString(i);
                    }
                }
                sortedSet.add((Object[])values);
            }
            while (cursor.moveToNext());
            // Rows are emitted only after the whole cursor has been read.
            for (Object[] ordered : sortedSet)
            {
                matrixCursor.addRow(ordered);
            }
        }
        return matrixCursor;
    }

    /**
     * Wraps all of the arguments needed for querying data within an encrypted
     * database.
     */
    public static final class QueryWrapper
    {
        private final SQLiteDatabase database;
        private final String table;
        private final DataEncryptor encryptor;
        public String[] columns;
        public String selection;
        public String[] selectionArgs;
        public String orderBy;
        public HashSet encryptedColumns;

        /**
         * Constructs a QueryWrapper object with the given arguments.
         * 
         * @param database  The database instance to be queried.
         * @param table     The table to execute the query on.
         * @param encryptor Handles encryption services.
         */
        public QueryWrapper(final SQLiteDatabase database, final String table,
                final DataEncryptor encryptor)
        {
            this.database = database;
            this.table = table;
            this.encryptor = encryptor;
        }
    }

    /**
     * Parses a clause such as "name DESC, date" into column indexes and signs. That example gives
     * directions {-1, 1}.
     */
    static final class RowComparator
            implements Comparator<Object[]>, Comparable<Object[]>
    {
        private final int[] columnIndexes;
        private final int[] directions;

        @Override
        public final int compare(final Object[] lhs, final Object[] rhs)
        {
            return compareRows(lhs,rhs);
        }

        @Override
        public final int compareTo(final Object[] another)
        {
            return 0;
        }

        public RowComparator(final Cursor cursor, final String sortClause)
        {
            if (sortClause == null)
            {
                columnIndexes = null;
                directions = null;
            }
            else
            {
                final String sortParts[] = sortClause.split(",");
                columnIndexes = new int[sortParts.length];
                directions = new int[sortParts.length];
                for (int i = 0; i < sortParts.length; ++i)
                {
                    // Trimmed and upper-cased first, so "date desc" counts as descending. Anything
                    // else, including "ASC", sorts ascending.
                    if (sortParts[i].trim().toUpperCase(Locale.US).endsWith(" DESC"))
                    {
                        directions[i] = -1;
                    }
                    else
                    {
                        directions[i] = 1;
                    }
                    // getColumnIndex returns -1 for an unknown column. Reading that index throws,
                    // and the catch below then returns 1.
                    columnIndexes[i] = cursor.getColumnIndex(sortParts[i].trim().split(" ")[0].trim());
                }
            }
        }

        private int compareRows(final Object[] lhs, final Object[] rhs)
        {
            // With no sort clause, each new row compares greater than every existing one, so the
            // TreeSet appends it and the query order is kept.
            if (columnIndexes == null)
            {
                return 1;
            }
            if (lhs == null && rhs == null)
            {
                return 0;
            }
            if (lhs == null)
            {
                return -1;
            }
            if (rhs == null)
            {
                return 1;
            }
            try
            {
                for (int i = 0; i < columnIndexes.length; ++i)
                {
                    final int orderIndex = columnIndexes[i];
                    final String lhsItem = (String)lhs[orderIndex];
                    final String rhsItem = (String)rhs[orderIndex];
                    // Two nulls are equal on this key. A null sorts before a non-null whatever the
                    // direction, because the sign is applied only to non-null comparisons.
                    if (lhsItem != null || rhsItem != null)
                    {
                        if (lhsItem == null)
                        {
                            return -1;
                        }
                        if (rhsItem == null)
                        {
                            return 1;
                        }
                        // Case-insensitive; a direction of -1 flips the sign for descending order.
                        final int comparison = String.CASE_INSENSITIVE_ORDER.compare(lhsItem, rhsItem) * directions[i];
                        if (comparison != 0)
                        {
                            return comparison;
                        }
                    }
                }
            }
            catch (IndexOutOfBoundsException e)
            {
                e.getMessage();
                return 1;
            }
            // Rows equal on every sort key are all kept; the later row is placed after the earlier.
            return 1;
        }
    }

    /**
     * Queries data from an encrypted database that has been wrapped by a
     * QueryWrapper object.
     */
    public static MatrixCursor runQuery(QueryWrapper query)
    {
        final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(query.table);
        Cursor queryCursor = null;
        try
        {
            // orderBy is not passed to SQLite, because ordering ciphertext would not give
            // plaintext order.
            queryCursor = queryBuilder.query(query.database, query.columns,
                    query.selection, query.selectionArgs, null, null, null);
            // The queried results have not yet been decrypted and sorted.
            return sortDecryptedCursor(queryCursor, query.encryptor,
                    query.encryptedColumns, query.orderBy);
        }
        finally
        {
            // The returned MatrixCursor holds its own copy of the rows, so the query cursor can be
            // closed here.
            if (queryCursor != null)
            {
                queryCursor.close();
            }
        }
    }
}
