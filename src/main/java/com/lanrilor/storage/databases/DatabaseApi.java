package com.lanrilor.storage.databases;

import android.content.ContentValues;

import net.sqlcipher.Cursor;
import net.sqlcipher.SQLException;

/**
 * The operations the secure preferences provider runs on a database.
 */
public interface DatabaseApi {

    int update(String tableName, ContentValues cv, String whereClause, String[] whereArgs);

    void beginTransaction();

    void close();

    int delete(String tableName, String whereClause, String[] whereArgs);

    void endTransaction();

    void execSQL(String sql) throws SQLException;

    void execSQL(String sql, Object[] bindArgs) throws SQLException;

    long insert(String tableName, String nullColumnHack, ContentValues cv);

    long replace(String table, String nullColumnHack, ContentValues cv);

    int getVersion();

    Cursor queryGrouped(String tableName, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy);

    boolean isOpen();

    Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit);

    Cursor queryDistinct(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit);

    void setTransactionSuccessful();
}
