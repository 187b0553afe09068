/*
 * Stores and reads host pinning records in the CertificatePinningHost table through Room. The
 * constructor prepares reusable insert, update, delete-by-id and delete-all statements on the
 * shared RoomDatabase, and each write method runs one of them inside its own transaction. The read
 * methods build a pooled query, walk the cursor and rebuild HostRecord objects. One PinConverters
 * instance maps PinSource and PinVersion to integer columns on write and back on read, so stored
 * values go through the same mapping both ways. Every public method first asserts that it is not
 * running inside a suspending Room transaction.
 */
package com.lanrilor.storage.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.lanrilor.storage.entity.HostRecord;
import com.lanrilor.storage.entity.PinConverters;
import com.lanrilor.storage.entity.PinSource;
import com.lanrilor.storage.entity.PinVersion;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"deprecation", "unchecked"})
public final class CertificatePinningHostDaoImpl implements HostDao {
    // Every statement and transaction runs against this database. The same instance is handed to
    // each adapter, so they all share its connection and transaction state.
    private final RoomDatabase database;

    private final EntityInsertionAdapter<HostRecord> insertionAdapter;

    private final EntityDeletionOrUpdateAdapter<HostRecord> deletionAdapter;

    private final EntityDeletionOrUpdateAdapter<HostRecord> updateAdapter;

    // Turns the pin fields into integers for the insert and update binders, and turns integers
    // back into pin fields for every read.
    private final PinConverters converter = new PinConverters();

    // Compiled once and reused. deleteAll acquires it and must release it after each run so later
    // calls can take it again.
    private final SharedSQLiteStatement deleteAllStatement;

    public CertificatePinningHostDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter<HostRecord>(database) {
            @Override
            public String createQuery() {
                // nullif turns an id of 0 into NULL, so a record that has not been saved yet
                // leaves the key for SQLite to choose instead of storing 0. OR ABORT makes a
                // constraint violation fail this statement with an exception.
                return "INSERT OR ABORT INTO `CertificatePinningHost` (`_id`,`host`,`pin_source`,`pin_version`) VALUES (nullif(?, 0),?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, HostRecord value) {
                // Bind positions must follow the column list above: 1 id, 2 host, 3 pin_source, 4
                // pin_version.
                stmt.bindLong(1, value.getId());
                if (value.getHost() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getHost());
                }

                Integer _tmp;
                // A null from the converter is stored as SQL NULL rather than a number, and the
                // readers check isNull, so an unset value comes back as null.
                _tmp = converter.fromPinSource(value.getPinSource());
                if (_tmp == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindLong(3, _tmp);
                }

                _tmp = converter.fromPinVersion(value.getPinVersion());
                if (_tmp == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindLong(4, _tmp);
                }

            }
        };
        this.deletionAdapter = new EntityDeletionOrUpdateAdapter<HostRecord>(database) {
            @Override
            public String createQuery() {
                // Matches on the primary key only, so the other fields of the passed record play
                // no part in the delete.
                return "DELETE FROM `CertificatePinningHost` WHERE `_id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, HostRecord value) {
                stmt.bindLong(1, value.getId());
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<HostRecord>(database) {
            @Override
            public String createQuery() {
                // The id is written back to itself. Positions 1 and 5 get the same value, so the
                // key never changes and only the row with that id is touched.
                return "UPDATE OR ABORT `CertificatePinningHost` SET `_id` = ?,`host` = ?,`pin_source` = ?,`pin_version` = ? WHERE `_id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, HostRecord value) {
                stmt.bindLong(1, value.getId());
                if (value.getHost() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getHost());
                }

                Integer _tmp = converter.fromPinSource(value.getPinSource());
                if (_tmp == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindLong(3, _tmp);
                }

                _tmp = converter.fromPinVersion(value.getPinVersion());
                if (_tmp == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindLong(4, _tmp);
                }

                // Same id as position 1. A record whose id has no row updates nothing, and handle
                // returns 0.
                stmt.bindLong(5, value.getId());
            }
        };
        this.deleteAllStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM CertificatePinningHost";
            }
        };
    }

    @Override
    public void deleteAll() {
        // Room's guard against this blocking call being made from inside a suspending transaction.
        this.database.assertNotSuspendingTransaction();
        // Acquired before the transaction and released in finally, so the shared statement goes
        // back even when the delete throws. Without setTransactionSuccessful, endTransaction rolls
        // the delete back.
        SupportSQLiteStatement _stmt = this.deleteAllStatement.acquire();
        this.database.beginTransaction();

        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteAllStatement.release(_stmt);
        }

    }

    @Override
    public List<HostRecord> getAll() {
        String _sql = "SELECT * FROM CertificatePinningHost";
        // Pooled query with no arguments. The release in the finally block returns it to the pool.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.database.assertNotSuspendingTransaction();
        // false means the cursor is not copied into memory, and no cancellation signal is passed,
        // so the cursor must be closed here.
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);

        List _result;
        try {
            // Column positions are resolved by name once, before the loop. A missing column throws
            // instead of reading the wrong field.
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
            int _cursorIndexOfHost = CursorUtil.getColumnIndexOrThrow(_cursor, "host");
            int _cursorIndexOfPinSourceValue = CursorUtil.getColumnIndexOrThrow(_cursor, "pin_source");
            int _cursorIndexOfPinVersionValue = CursorUtil.getColumnIndexOrThrow(_cursor, "pin_version");
            // Sized from the row count. An empty table gives an empty list, never null.
            _result = new ArrayList(_cursor.getCount());

            while(_cursor.moveToNext()) {
                String _tmpHostValue;
                _tmpHostValue = _cursor.getString(_cursorIndexOfHost);
                Integer _tmp;
                // The isNull check keeps a stored NULL as a null Integer for the converter, which
                // getInt alone cannot return.
                if (_cursor.isNull(_cursorIndexOfPinSourceValue)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getInt(_cursorIndexOfPinSourceValue);
                }

                PinSource _tmpPinSourceValue;
                _tmpPinSourceValue = converter.toPinSource(_tmp);
                Integer _tmp_1;
                if (_cursor.isNull(_cursorIndexOfPinVersionValue)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getInt(_cursorIndexOfPinVersionValue);
                }

                PinVersion _tmpPinVersionValue;
                _tmpPinVersionValue = converter.toPinVersion(_tmp_1);
                HostRecord _item = new HostRecord(_tmpHostValue, _tmpPinSourceValue, _tmpPinVersionValue);
                // The id is not a constructor argument, so it is set afterwards from the _id
                // column.
                _item.setId(_cursor.getLong(_cursorIndexOfId));
                _result.add(_item);
            }
        } finally {
            _cursor.close();
            _statement.release();
        }

        return _result;
    }

    @Override
    public List<HostRecord> findByHosts(List<String> hosts) {
        // Builds the IN list at run time. For hosts ["a.example", "b.example"] the SQL ends in IN
        // (?,?), and the two names are bound to positions 1 and 2. An empty list gives IN (),
        // which SQLite accepts and which matches no row.
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT ");
        _stringBuilder.append("*");
        _stringBuilder.append(" FROM CertificatePinningHost WHERE host IN (");
        int _inputSize = hosts.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        String _sql = _stringBuilder.toString();
        int _argCount = 0 + _inputSize;
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        for (String _item : hosts) {
            // A null entry is bound as NULL, which never compares equal inside IN, so it adds no
            // rows.
            if (_item == null) {
                _statement.bindNull(_argIndex);
            } else {
                _statement.bindString(_argIndex, _item);
            }

            ++_argIndex;
        }

        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);

        List _result;
        try {
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
            int _cursorIndexOfHost = CursorUtil.getColumnIndexOrThrow(_cursor, "host");
            int _cursorIndexOfPinSourceValue = CursorUtil.getColumnIndexOrThrow(_cursor, "pin_source");
            int _cursorIndexOfPinVersionValue = CursorUtil.getColumnIndexOrThrow(_cursor, "pin_version");
            // Rows are mapped exactly as in getAll: nullable integer columns go through the
            // converter, and the id is set after construction.
            _result = new ArrayList(_cursor.getCount());

            while(_cursor.moveToNext()) {
                String _tmpHostValue;
                _tmpHostValue = _cursor.getString(_cursorIndexOfHost);
                Integer _tmp;
                if (_cursor.isNull(_cursorIndexOfPinSourceValue)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getInt(_cursorIndexOfPinSourceValue);
                }

                PinSource _tmpPinSourceValue;
                _tmpPinSourceValue = converter.toPinSource(_tmp);
                Integer _tmp_1;
                if (_cursor.isNull(_cursorIndexOfPinVersionValue)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getInt(_cursorIndexOfPinVersionValue);
                }

                PinVersion _tmpPinVersionValue;
                _tmpPinVersionValue = converter.toPinVersion(_tmp_1);
                HostRecord _item = new HostRecord(_tmpHostValue, _tmpPinSourceValue, _tmpPinVersionValue);
                _item.setId(_cursor.getLong(_cursorIndexOfId));
                _result.add(_item);
            }
        } finally {
            _cursor.close();
            _statement.release();
        }

        return _result;
    }

    @Override
    public HostRecord findByHostname(String hostName) {
        // lower() on both sides makes the match ignore case, so "Api.Example" finds a stored
        // "api.example". SQLite's built-in lower folds ASCII letters only.
        String _sql = "SELECT * FROM CertificatePinningHost WHERE lower(host) = lower(?)";
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        // A null name compares as NULL against every row, so nothing matches and the method
        // returns null.
        if (hostName == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, hostName);
        }

        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);

        HostRecord _result;
        try {
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
            int _cursorIndexOfHost = CursorUtil.getColumnIndexOrThrow(_cursor, "host");
            int _cursorIndexOfPinSourceValue = CursorUtil.getColumnIndexOrThrow(_cursor, "pin_source");
            int _cursorIndexOfPinVersionValue = CursorUtil.getColumnIndexOrThrow(_cursor, "pin_version");
            // Only the first matching row is used, and any further matches are ignored. No
            // matching row gives null.
            if (_cursor.moveToFirst()) {
                String _tmpHostValue;
                _tmpHostValue = _cursor.getString(_cursorIndexOfHost);
                Integer _tmp;
                if (_cursor.isNull(_cursorIndexOfPinSourceValue)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getInt(_cursorIndexOfPinSourceValue);
                }

                PinSource _tmpPinSourceValue;
                _tmpPinSourceValue = converter.toPinSource(_tmp);
                Integer _tmp_1;
                if (_cursor.isNull(_cursorIndexOfPinVersionValue)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getInt(_cursorIndexOfPinVersionValue);
                }

                PinVersion _tmpPinVersionValue;
                _tmpPinVersionValue = converter.toPinVersion(_tmp_1);
                _result = new HostRecord(_tmpHostValue, _tmpPinSourceValue, _tmpPinVersionValue);
                _result.setId(_cursor.getLong(_cursorIndexOfId));
            } else {
                _result = null;
            }
        } finally {
            _cursor.close();
            _statement.release();
        }

        return _result;
    }

    @Override
    public long insert(HostRecord data) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();

        long _result;
        try {
            // Returns the row id of the new row. A constraint violation throws here, and
            // endTransaction then rolls back without returning anything.
            _result = this.insertionAdapter.insertAndReturnId(data);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }

        return _result;
    }

    @Override
    public void delete(HostRecord data) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();

        try {
            // The affected-row count from handle is dropped, so callers cannot tell whether a row
            // with that id existed.
            this.deletionAdapter.handle(data);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }

    }

    @Override
    public int update(HostRecord data) {
        this.database.assertNotSuspendingTransaction();
        int _total = 0;
        this.database.beginTransaction();

        try {
            // Holds the number of rows changed, which is 0 when no row has the record's id.
            _total += this.updateAdapter.handle(data);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }

        return _total;
    }

}
