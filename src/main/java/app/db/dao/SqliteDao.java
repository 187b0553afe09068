package app.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanrilor.core.Preconditions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Base DAO that opens the database per call and closes it afterwards only when that call was the
 * one to open it, so a database passed to the constructor or opened by an outer call stays open.
 */
public abstract class SqliteDao<T> {

    public static final long INVALID_ID = -1;
    private final SQLiteOpenHelper dbHelper;
    private SQLiteDatabase database;

    public SqliteDao(SQLiteOpenHelper helper) {
        this(helper, null);
    }

    public SqliteDao(SQLiteOpenHelper helper, SQLiteDatabase database) {
        this.dbHelper = helper;
        this.database = database;
    }

    /**
     * Inserts a row in the table specified by {@link #getTableName()}.
     *
     * @param item pojo to insert.
     * @return row id.
     */
    public long insertRow(T item) {
        // Fails before the database is opened, so a null item never leaves a connection open.
        Preconditions.requireNonNull(item);
        boolean dbOpen = false;
        try {
            dbOpen = openDatabase(true);
            // SQLiteDatabase.insert returns -1 on failure, the same value as INVALID_ID.
            return this.database.insert(getTableName(), null, toContentValues(item));
        } finally {
            closeDb(dbOpen);
        }
    }

    /**
     * Deletes a row in the table specified by {@link #getTableName()}.
     *
     * @param item pojo to delete.
     * @return number of rows affected by this delete operation.
     */
    public long deleteRow(T item) {
        Preconditions.requireNonNull(item);
        long rowsAffected = INVALID_ID;
        boolean dbOpen = false;
        try {
            // The map is built before opening, so an exception from the subclass skips opening the
            // database.
            HashMap<String, Object> columnMap = toColumnMap(item);
            // Every mapped column becomes an equality test, so the delete removes only rows
            // matching all of them.
            String whereClause = buildWhereClause(columnMap);
            dbOpen = openDatabase(true);
            // The where clause already holds the values as literals, so no bind arguments are
            // passed.
            rowsAffected = this.database.delete(getTableName(), whereClause, null);
        } finally {
            closeDb(dbOpen);
        }
        return rowsAffected;
    }

    /**
     * Finds all POJOs in the table specified by {@link #getTableName()}.
     *
     * @return list of found POJOs.
     */
    public ArrayList<T> findAll() {
        return findWhereOrdered(null, null);
    }


    /**
     * Finds all POJOs in the table specified by {@link #getTableName()} with given limit.
     *
     * @param limit limit the number of POJOs.
     * @return list of found POJOs.
     */
    public ArrayList<T> findAllLimited(final String limit) {

        final ArrayList<T> results = new ArrayList<>();
        Cursor cursor = null;
        boolean dbOpen = false;
        try {
            dbOpen = openDatabase(false);
            // No selection or order is given, so the limit applies to rows in whatever order
            // SQLite returns them.
            cursor = queryCursor(database, null, null, limit);
            if (cursor != null) {
                final HashMap<String, Integer> columnIndexMap = getColumnIndexMap(cursor);
                while (cursor.moveToNext()) {
                    results.add(readRow(cursor, columnIndexMap));
                }
                // The cursor is closed only on the normal path; an exception from readRow skips
                // this close.
                cursor.close();
            }
        } finally {
            closeDb(dbOpen);
        }

        return results;
    }

    /**
     * Query the table specified in {@link #getTableName()}.
     *
     * @param selection The selection criteria.
     * @param limit     The limit for the number of results from the query.
     * @return The list of POJO objects.
     */
    public ArrayList<T> query(final String selection, final String orderBy, final String limit) {
        final ArrayList<T> results = new ArrayList<>();
        Cursor cursor = null;
        boolean dbOpen = false;
        try {
            dbOpen = openDatabase(false);
            // A null cursor means the database was not open, and an empty list is returned.
            cursor = queryCursor(database, selection, orderBy, limit);
            if (cursor != null) {
                final HashMap<String, Integer> columnIndexMap = getColumnIndexMap(cursor);
                while (cursor.moveToNext()) {
                    results.add(readRow(cursor, columnIndexMap));
                }
                cursor.close();
            }
        } finally {
            closeDb(dbOpen);
        }

        return results;
    }

    /**
     * Finds all POJOs in the table specified by {@link #getTableName()} that satisfy the defined where condition.
     *
     * @param where where clause for the query.
     * @return list of found POJOs.
     */
    public ArrayList<T> findWhere(final String where) {
        return findWhereOrdered(where, null);
    }

    /**
     * Finds all POJOs in the table specified by {@link #getTableName()} that satisfy the defined where condition
     * sorted by the defined order by clause.
     *
     * @param where   where clause for the query.
     * @param orderBy order by clause for the query.
     * @return list of found POJOs.
     */
    public ArrayList<T> findWhereOrdered(final String where, final String orderBy) {
        return query(where, orderBy, null);
    }

    /**
     * Counts the number of rows in table specified by {@link #getTableName()}.
     *
     * @return the number of rows in this table.
     */
    public int count(){
        // The count is taken by loading every row and asking the cursor for its size.
        final String sqlQuery = "SELECT * FROM " + getTableName();
        int count = 0;
        boolean dbOpen = false;
        try {
            dbOpen = this.openDatabase(false);
            Cursor cursor = this.database.rawQuery(sqlQuery, null);
            if (cursor != null) {
                // The cursor from this query is closed once its size is read.
                count = cursor.getCount();
                cursor.close();
            }
        } finally {
            closeDb(dbOpen);
        }
        return count;
    }

    /**
     * Returns the value of given variable in a sql literal.
     *
     * @param value value to be converted.
     * @return sql literal.
     */
    private String toSqlLiteral(final Object value) {
        String literal;
        if (value instanceof String) {
            // Doubled quotes keep a value such as O'Brien inside the literal as 'O''Brien'.
            literal = "'%s'";
            literal = String.format(literal, escapeQuotes((String) value));
        } else if (value instanceof Short) {
            literal = String.valueOf((Short) value);
        } else if (value instanceof Integer) {
            literal = String.valueOf((Integer) value);
        } else if (value instanceof Long) {
            literal = String.valueOf((Long) value);
        } else {
            // Other types rely on toString, so a null value throws a NullPointerException here.
            literal = value.toString();
        }
        return literal;
    }

    /**
     * Escapes single quotes by doubling them.
     */
    private String escapeQuotes(final String value) {
        // quoteReplacement keeps the replacement text literal for replaceAll.
        return value.replaceAll("'", Matcher.quoteReplacement("''"));
    }

    /**
     * Builds the where clause text from the defined columns and their values.
     *
     * @param where map of column and their values.
     * @return built where clause.
     */
    private String buildWhereClause(HashMap<String, Object> where) {
        StringBuilder sb = new StringBuilder();

        for (Map.Entry<String, Object> entry : where.entrySet()) {
            sb.append(entry.getKey());
            sb.append(" = ");
            sb.append(toSqlLiteral(entry.getValue()));
            sb.append(" AND ");
        }
        // Strips the trailing " AND ": {a=1, b='x'} gives "a = 1 AND b = 'x'". An empty map has no
        // " AND ", so lastIndexOf returns -1 and substring throws.
        return sb.substring(0, sb.lastIndexOf(" AND "));
    }

    /**
     * Returns true only when this call opened the database, which tells closeDb whether it may
     * close it.
     */
    private boolean openDatabase(boolean isWritable) {
        boolean isOpened = false;
        // An already open database is reused even when a writable one is asked for.
        if (this.database == null || !this.database.isOpen()) {
            this.database = isWritable ? this.dbHelper.getWritableDatabase() : this.dbHelper.getReadableDatabase();
            isOpened = true;
        }
        return isOpened;
    }

    private void closeDb(boolean isOpened) {
        if (isOpened && this.database != null && this.database.isOpen()) {
            // Closing the helper closes every database it handed out, not just this field.
            this.dbHelper.close();
        }
    }

    private Cursor queryCursor(final SQLiteDatabase database, final String selection, final String orderBy, final String limit) {
        Preconditions.requireNonNull(database);
        if (database.isOpen()) {
            return database.query(false, getTableName(), getColumnNames(), selection, null, null, null, orderBy, limit);
        }
        return null;
    }

    /**
     * @param cursor returned after executing query.
     * @return map with column name as key and column position as value.
     */
    public HashMap<String, Integer> getColumnIndexMap(Cursor cursor) {
        HashMap<String, Integer> map = new HashMap<>();
        for (String columnName : getColumnNames()) {
            // getColumnIndex gives -1 for a column missing from the cursor, and readRow receives
            // that -1.
            map.put(columnName, cursor.getColumnIndex(columnName));
        }
        return map;
    }

    /**
     * @return name of the table that this Dao will be working with.
     */
    protected abstract String getTableName();

    /**
     * @return columns of the table specified by {@link #getTableName()}.
     */
    protected abstract String[] getColumnNames();

    /**
     * @param item item to convert to hash map. Column names are the key, column values are the values.
     *
     * @return map with column name as key and column value as value.
     */
    protected abstract HashMap<String, Object> toColumnMap(T item);

    /**
     * Converts the given value to content values to be used as the parameter in {@link SQLiteDatabase#insert(String, String, ContentValues)}.
     *
     * @param item item to convert to {@link ContentValues}.
     * @return content values representation of given {@code item}.
     */
    protected abstract ContentValues toContentValues(T item);

    /**
     * Reads row from cursor based on the column index map.
     *
     * @param cursor         current cursor for read operation.
     * @param columnIndexMap map which contains column name as key and its corresponding column index as value.
     * @return POJO represented by given {@code cursor}'s information.
     */
    protected abstract T readRow(Cursor cursor, HashMap<String, Integer> columnIndexMap);

}
