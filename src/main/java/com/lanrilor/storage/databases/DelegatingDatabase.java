/*
 * Adapts a SQLCipher `SQLiteDatabase` to `DatabaseApi` by forwarding each call to whatever
 * instance the subclass returns from `getDatabase()`. That accessor is called again on every
 * operation, so the subclass alone decides which database each call reaches. Only `replace` adds
 * behavior of its own: it swallows any failure, reports it through the SDK's preference-error
 * channel when an SDK context is available, and returns -1.
 */
package com.lanrilor.storage.databases;

import android.content.ContentValues;

import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.storage.PreferenceErrorListener;
import com.lanrilor.util.ReportAdapterUtil;

import net.sqlcipher.Cursor;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

public abstract class DelegatingDatabase implements DatabaseApi {

    /**
     * Invoked once per operation and never cached here, so a subclass may hand out a different or
     * reopened instance between calls.
     */
    protected abstract SQLiteDatabase getDatabase();

    @Override
    public int update(String tableName, ContentValues cv, String whereClause, String[] whereArgs) {
        return getDatabase().update(tableName, cv, whereClause, whereArgs);
    }

    /**
     * Pair with `setTransactionSuccessful` and `endTransaction`; without the success mark,
     * `endTransaction` rolls back everything since this call.
     */
    @Override
    public void beginTransaction() {
        getDatabase().beginTransaction();
    }

    @Override
    public void close() {
        getDatabase().close();
    }

    @Override
    public int delete(String tableName, String whereClause, String[] whereArgs) {
        return getDatabase().delete(tableName, whereClause, whereArgs);
    }

    @Override
    public void endTransaction() {
        // Commits if `setTransactionSuccessful` was called since `beginTransaction`, otherwise
        // rolls back; callers should reach it from a finally block.
        getDatabase().endTransaction();
    }

    @Override
    public void execSQL(String sql) throws SQLException {
        getDatabase().execSQL(sql);
    }

    @Override
    public void execSQL(String sql, Object[] bindArgs) throws SQLException {
        getDatabase().execSQL(sql, bindArgs);
    }

    @Override
    public long insert(String tableName, String nullColumnHack, ContentValues cv) {
        return getDatabase().insert(tableName, nullColumnHack, cv);
    }

    @Override
    public long replace(String table, String nullColumnHack, ContentValues cv) {
        // Stays -1 when the insert throws, the same value the plain `insert` uses to signal
        // failure.
        long returnId = -1;

        try {
            // CONFLICT_REPLACE deletes any row that violates a unique or primary-key constraint
            // before inserting, so a replaced row can receive a new row id.
            returnId = getDatabase().insertWithOnConflict(table, nullColumnHack, cv,
                    SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            // Without an SDK context the failure is dropped silently; the report names only the
            // table and exception message, never the row values.
            if (SDKContextHolder.getInstance().getContext() != null) {
                ReportAdapterUtil.reportPreferenceError(SDKContextHolder.getInstance().getContext().getApplicationContext(), PreferenceErrorListener.PreferenceErrorCode.COMMIT_FAIL,
                        "Error inserting <redacted values> into " + table + " : " + e.getMessage());
            }
        }

        return returnId;
    }

    @Override
    public int getVersion() {
        return getDatabase().getVersion();
    }

    /**
     * Same as query without a limit.
     */
    @Override
    public Cursor queryGrouped(String tableName, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        // No limit argument is passed, so all matching grouped rows are returned.
        return getDatabase().query(tableName, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    @Override
    public boolean isOpen() {
        return getDatabase().isOpen();
    }

    @Override
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        return getDatabase().query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    @Override
    public Cursor queryDistinct(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        return getDatabase().query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    @Override
    public void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }
}
