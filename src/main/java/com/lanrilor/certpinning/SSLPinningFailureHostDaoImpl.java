/*
 * Reads and writes the table of hosts whose SSL pinning failed, each row holding a host name, a
 * port and a generated _id. Each write (insert, delete by ids, delete all) runs in its own
 * transaction, which is marked successful only after its statement completes. Reads build
 * SSLPinningFailureHostRecord objects from a cursor that is closed in finally. Every method first
 * asserts it is not called from a suspending transaction.
 */
package com.lanrilor.certpinning;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

// Room implementation of the SSL pinning failure host table access.
public final class SSLPinningFailureHostDaoImpl implements SSLPinningFailureHostDao {

    private final RoomDatabase database;
    private final EntityInsertionAdapter<SSLPinningFailureHostRecord> insertAdapter;
    private final SharedSQLiteStatement deleteAllStatement;

    public SSLPinningFailureHostDaoImpl(RoomDatabase database) {
        this.database = database;
        // Insert adapter whose statement is filled per record by bind below.
        insertAdapter = new EntityInsertionAdapter<SSLPinningFailureHostRecord>(database) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns an _id of 0 into NULL so SQLite assigns a new row id; a
                // nonzero id is stored as given, and OR ABORT makes a conflicting id fail the
                // insert with an exception.
                return "INSERT OR ABORT INTO `sslPinningFailureHostTable` (`hostName`,`port`,`_id`) VALUES (?,?,nullif(?, 0))";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, SSLPinningFailureHostRecord record) {
                // A null host name is stored as SQL NULL rather than failing the bind.
                if (record.getHostName() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, record.getHostName());
                }
                statement.bindLong(2, record.getPort());
                statement.bindLong(3, record.getId());
            }
        };
        // Shared statement compiled once and reused across calls to clearFailureHosts.
        deleteAllStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM sslPinningFailureHostTable";
            }
        };
    }

    @Override
    public void clearFailureHosts() {
        database.assertNotSuspendingTransaction();
        // The acquired statement is handed back with release in finally so later calls can reuse
        // it.
        SupportSQLiteStatement statement = deleteAllStatement.acquire();
        database.beginTransaction();
        try {
            statement.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            deleteAllStatement.release(statement);
        }
    }

    @Override
    public void deleteHosts(List<Long> ids) {
        database.assertNotSuspendingTransaction();
        // Builds the IN list with one placeholder per id; for ids [4, 9, 12] the SQL becomes
        // DELETE FROM sslPinningFailureHostTable WHERE _id IN (?,?,?).
        StringBuilder builder = StringUtil.newStringBuilder();
        builder.append("DELETE FROM sslPinningFailureHostTable WHERE _id IN (");
        StringUtil.appendPlaceholders(builder, ids.size());
        String sql = builder.append(")").toString();
        // Compiled on each call because the placeholder count changes with the list size.
        SupportSQLiteStatement statement = database.compileStatement(sql);
        int index = 1;
        for (Long id : ids) {
            // A null id is bound as NULL, which matches no row because NULL never compares equal
            // inside IN.
            if (id == null) {
                statement.bindNull(index);
            } else {
                statement.bindLong(index, id);
            }
            index++;
        }
        database.beginTransaction();
        try {
            statement.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public long insertHost(SSLPinningFailureHostRecord record) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        long rowId;
        try {
            // Returns the SQLite row id of the new row; for a record with _id 0 this is the newly
            // assigned id.
            rowId = insertAdapter.insertAndReturnId(record);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return rowId;
    }

    @Override
    public SSLPinningFailureHostRecord findHost(String hostName, int port) {
        // Host names are compared case-insensitively through lower() while the port must match
        // exactly; for example, "Example.COM" with port 443 finds a row stored as "example.com",
        // 443.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM sslPinningFailureHostTable WHERE lower(hostName) = lower(?) AND port = ?", 2);
        if (hostName == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, hostName);
        }
        query.bindLong(2, port);
        database.assertNotSuspendingTransaction();
        SSLPinningFailureHostRecord record = null;
        Cursor cursor = DBUtil.query(database, query, false, null);
        try {
            int hostNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "hostName");
            int portIndex = CursorUtil.getColumnIndexOrThrow(cursor, "port");
            int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "_id");
            // Only the first matching row is used; null is returned when no row matches.
            if (cursor.moveToFirst()) {
                String foundHostName = cursor.getString(hostNameIndex);
                int foundPort = cursor.getInt(portIndex);
                long id = cursor.getLong(idIndex);
                record = new SSLPinningFailureHostRecord(foundHostName, foundPort, id);
            }
        } finally {
            cursor.close();
            query.release();
        }
        return record;
    }

    @Override
    public List<SSLPinningFailureHostRecord> getAllHosts() {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM sslPinningFailureHostTable", 0);
        database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(database, query, false, null);
        List<SSLPinningFailureHostRecord> records;
        try {
            int hostNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "hostName");
            int portIndex = CursorUtil.getColumnIndexOrThrow(cursor, "port");
            int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "_id");
            // Returns an empty list rather than null when the table has no rows.
            records = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                String hostName = cursor.getString(hostNameIndex);
                int port = cursor.getInt(portIndex);
                long id = cursor.getLong(idIndex);
                records.add(new SSLPinningFailureHostRecord(hostName, port, id));
            }
        } finally {
            cursor.close();
            query.release();
        }
        return records;
    }
}
