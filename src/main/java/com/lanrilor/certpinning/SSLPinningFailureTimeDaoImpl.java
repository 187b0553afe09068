/*
 * Room data access object for sslPinningFailureTimeTable, whose rows hold a host id, a failure
 * time and an _id. Every method first asserts it is not inside a suspending transaction, and every
 * write runs inside a transaction. The single-parameter deletes reuse shared prepared statements,
 * acquiring and releasing them around each call. deleteByIds compiles a fresh statement sized to
 * its list, and insert goes through an adapter that returns the new row id. getByHostId reads rows
 * through a pooled query and maps each row to a record.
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

public final class SSLPinningFailureTimeDaoImpl implements SSLPinningFailureDao {
  private final RoomDatabase __db;

  /**
   * Inserts use INSERT OR ABORT, so a conflict such as an existing _id raises an exception and the
   * transaction rolls back.
   */
  private final EntityInsertionAdapter<SSLPinningFailureTimeRecord> __insertionAdapterOfSSLPinningFailureTimeRecord;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByHostId;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfDeleteOlderThan;

  public SSLPinningFailureTimeDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSSLPinningFailureTimeRecord = new EntityInsertionAdapter<SSLPinningFailureTimeRecord>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) stores NULL for an id of 0 and keeps any other id as given. For example, a
        // record with id 0 gets its _id from the table, while id 5 is inserted as 5.
        return "INSERT OR ABORT INTO `sslPinningFailureTimeTable` (`hostId`,`time`,`_id`) VALUES (?,?,nullif(?, 0))";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SSLPinningFailureTimeRecord value) {
        // Binding order matches the column list: hostId, then time, then _id.
        stmt.bindLong(1, value.getHostId());
        stmt.bindLong(2, value.getTime());
        stmt.bindLong(3, value.getId());
      }
    };
    this.__preparedStmtOfDeleteByHostId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM sslPinningFailureTimeTable WHERE hostId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM sslPinningFailureTimeTable";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteOlderThan = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The comparison is inclusive: deleteOlderThan(1000) also removes a row whose time is
        // exactly 1000.
        final String _query = "DELETE FROM sslPinningFailureTimeTable WHERE time <= ?";
        return _query;
      }
    };
  }

  @Override
  public long insert(SSLPinningFailureTimeRecord entry) {
    // Throws if the calling thread is inside a suspending transaction, where this blocking call is
    // not allowed.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfSSLPinningFailureTimeRecord.insertAndReturnId(entry);
      // Only a transaction marked successful is committed. If insertAndReturnId throws, this line
      // is skipped and endTransaction rolls back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteByHostId(long hostId) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is released in finally, so it returns to the pool even when execution
    // throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByHostId.acquire();
    _stmt.bindLong(1, hostId);
    __db.beginTransaction();
    try {
      // Returns the number of rows deleted, which is 0 when the host has none.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByHostId.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void deleteOlderThan(long time) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOlderThan.acquire();
    _stmt.bindLong(1, time);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteOlderThan.release(_stmt);
    }
  }

  @Override
  public List<SSLPinningFailureTimeRecord> getByHostId(long hostId) {
    final String _sql = "SELECT * FROM sslPinningFailureTimeTable WHERE hostId = ?";
    // Takes a query object with one argument slot from Room's pool. The finally block returns it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, hostId);
    __db.assertNotSuspendingTransaction();
    // Runs with no cancellation signal; false means the cursor is not copied into memory first.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfHostId = CursorUtil.getColumnIndexOrThrow(_cursor, "hostId");
      final int _cursorIndexOfTimeValue = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      // The list is presized to the cursor's row count. No matching rows gives an empty list,
      // never null.
      final List<SSLPinningFailureTimeRecord> _result = new ArrayList<SSLPinningFailureTimeRecord>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final SSLPinningFailureTimeRecord _item;
        final long _tmpHostId;
        _tmpHostId = _cursor.getLong(_cursorIndexOfHostId);
        final long _tmpTimeValue;
        _tmpTimeValue = _cursor.getLong(_cursorIndexOfTimeValue);
        final long _tmpRecordId;
        _tmpRecordId = _cursor.getLong(_cursorIndexOfRecordId);
        // The record constructor takes values in the order hostId, time, id.
        _item = new SSLPinningFailureTimeRecord(_tmpHostId,_tmpTimeValue,_tmpRecordId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteByIds(List<Long> ids) {
    __db.assertNotSuspendingTransaction();
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // For ids [3, 7] this builds "... IN (?,?)" and binds 3 and 7. A null element is bound as
    // NULL, which IN never matches. An empty list produces "IN ()", which deletes nothing.
    _stringBuilder.append("DELETE FROM sslPinningFailureTimeTable WHERE _id IN (");
    final int _inputSize = ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // Compiled per call rather than shared, because the number of placeholders depends on the list
    // size.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (Long _item : ids) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex ++;
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
