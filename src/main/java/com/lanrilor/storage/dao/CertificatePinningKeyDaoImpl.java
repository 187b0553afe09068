/*
 * Stores certificate pin rows in the CertificatePinningKeys table through Room, where each row
 * holds an _id, a host id, a key string and a cert blob. The constructor builds one statement
 * holder per write query, all tied to the same RoomDatabase. The write methods check that they are
 * not inside a suspending transaction, run their statement inside a transaction, and end that
 * transaction in a finally block. The lookups build an IN clause with one placeholder per list
 * element, map each cursor row back to a CertificateRecord, and free the cursor and query in a
 * finally block.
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

import com.lanrilor.storage.entity.CertificateRecord;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class CertificatePinningKeyDaoImpl implements CertificateKeysDao {
    private final RoomDatabase database;

    private final EntityInsertionAdapter<CertificateRecord> insertionAdapter;

    private final EntityDeletionOrUpdateAdapter<CertificateRecord> updateAdapter;

    private final EntityDeletionOrUpdateAdapter<CertificateRecord> deletionAdapter;

    private final SharedSQLiteStatement deleteAllStatement;

    private final SharedSQLiteStatement deleteByHostIdStatement;

    public CertificatePinningKeyDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter<CertificateRecord>(database) {
            @Override
            public String createQuery() {
                // nullif turns a bound id of 0 into NULL, so SQLite assigns a fresh row id, while
                // a nonzero id is inserted as given; OR ABORT makes a constraint violation fail
                // the statement.
                return "INSERT OR ABORT INTO `CertificatePinningKeys` (`_id`,`host_id`,`key`,`cert`) VALUES (nullif(?, 0),?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, CertificateRecord value) {
                // The bind indexes follow the column order in the query: 1 is _id, 2 is host_id, 3
                // is key and 4 is cert.
                stmt.bindLong(1, value.getId());
                stmt.bindLong(2, value.getHostId());
                // A null pin is bound as SQL NULL, because bindString cannot take null.
                if (value.getPin() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getPin());
                }

                if (value.getCertificate() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindBlob(4, value.getCertificate());
                }
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<CertificateRecord>(database) {
            @Override
            public String createQuery() {
                // The row is found by its current _id, and _id is written back with the same
                // value, so an update never moves a record to another id.
                return "UPDATE OR ABORT `CertificatePinningKeys` SET `_id` = ?,`host_id` = ?,`key` = ?,`cert` = ? WHERE `_id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, CertificateRecord value) {
                stmt.bindLong(1, value.getId());
                stmt.bindLong(2, value.getHostId());
                if (value.getPin() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getPin());
                }

                if (value.getCertificate() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindBlob(4, value.getCertificate());
                }

                // Parameter 5 feeds the WHERE clause and repeats the id from parameter 1.
                stmt.bindLong(5, value.getId());
            }
        };
        this.deletionAdapter = new EntityDeletionOrUpdateAdapter<CertificateRecord>(database) {
            @Override
            public String createQuery() {
                // Only the id is used to match the row; the other fields of the record are
                // ignored.
                return "DELETE FROM `CertificatePinningKeys` WHERE `_id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, CertificateRecord value) {
                stmt.bindLong(1, value.getId());
            }
        };
        this.deleteAllStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // There is no WHERE clause, so every row in the table is removed.
                return "DELETE FROM CertificatePinningKeys";
            }
        };
        this.deleteByHostIdStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Its single placeholder is bound by deleteByHostId before each run.
                return "DELETE FROM CertificatePinningKeys WHERE host_id = ?";
            }
        };
    }

    @Override
    public void deleteAll() {
        // This is Room's check that a blocking call is not made from within a suspending
        // transaction.
        this.database.assertNotSuspendingTransaction();
        // The shared statement is reused when it is free and must be released in the finally block
        // so later calls can get it again.
        SupportSQLiteStatement _stmt = this.deleteAllStatement.acquire();
        this.database.beginTransaction();

        try {
            _stmt.executeUpdateDelete();
            // The transaction is marked successful only after the delete returns; if the delete
            // throws, endTransaction rolls the work back.
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteAllStatement.release(_stmt);
        }

    }

    @Override
    public int deleteByHostId(long hostId) {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement _stmt = this.deleteByHostIdStatement.acquire();
        // The host id must be bound before the statement runs, because released statements keep no
        // bindings the next caller can rely on.
        _stmt.bindLong(1, hostId);
        this.database.beginTransaction();

        int _result;
        try {
            // Returns the number of rows removed; for example, a host with three stored pins gives
            // 3.
            _result = _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteByHostIdStatement.release(_stmt);
        }

        return _result;
    }

    @Override
    public List<CertificateRecord> findByPins(List<String> pins) {
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT ");
        _stringBuilder.append("*");
        _stringBuilder.append(" FROM CertificatePinningKeys WHERE `key` IN (");
        int _inputSize = pins.size();
        // Adds one comma-separated placeholder per pin, so two pins produce "IN (?,?)".
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        String _sql = _stringBuilder.toString();
        // The argument count must match the number of placeholders so that every index from 1 up
        // to the size can be bound.
        int _argCount = 0 + _inputSize;
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        for (String _item : pins) {
            // A null pin is bound as NULL, and by SQL rules `key IN (NULL)` never matches, so null
            // entries add no rows.
            if (_item == null) {
                _statement.bindNull(_argIndex);
            } else {
                _statement.bindString(_argIndex, _item);
            }

            ++_argIndex;
        }

        this.database.assertNotSuspendingTransaction();
        // The false argument reads the cursor directly instead of copying it first, and no
        // cancellation signal is passed.
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);

        List _result;
        try {
            // Column indexes are looked up once by name; a missing column throws before any row is
            // read.
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
            int _cursorIndexOfHostId = CursorUtil.getColumnIndexOrThrow(_cursor, "host_id");
            int _cursorIndexOfPinValue = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
            int _cursorIndexOfCertificateData = CursorUtil.getColumnIndexOrThrow(_cursor, "cert");
            // The list is sized to the cursor's row count, so it does not grow while rows are
            // added.
            _result = new ArrayList(_cursor.getCount());

            while(_cursor.moveToNext()) {
                long _tmpHostId = _cursor.getLong(_cursorIndexOfHostId);
                String _tmpPinValue;
                _tmpPinValue = _cursor.getString(_cursorIndexOfPinValue);
                byte[] _tmpCertificateData;
                _tmpCertificateData = _cursor.getBlob(_cursorIndexOfCertificateData);
                // The constructor takes no id, so _id is set afterwards from its own column.
                CertificateRecord _item = new CertificateRecord(_tmpHostId, _tmpPinValue, _tmpCertificateData);
                _item.setId(_cursor.getLong(_cursorIndexOfId));
                _result.add(_item);
            }
        } finally {
            // The cursor is closed and the query released even when mapping a row throws.
            _cursor.close();
            _statement.release();
        }

        return _result;
    }

    @Override
    public List<CertificateRecord> findByHostIds(List<Long> hostIds) {
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT ");
        _stringBuilder.append("*");
        _stringBuilder.append(" FROM CertificatePinningKeys WHERE host_id IN (");
        int _inputSize = hostIds.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        String _sql = _stringBuilder.toString();
        int _argCount = 0 + _inputSize;
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        for (Long _item : hostIds) {
            // A null element is bound as NULL before the unboxing on the else branch, which would
            // otherwise throw a NullPointerException.
            if (_item == null) {
                _statement.bindNull(_argIndex);
            } else {
                _statement.bindLong(_argIndex, _item);
            }

            ++_argIndex;
        }

        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);

        List _result;
        try {
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
            int _cursorIndexOfHostId = CursorUtil.getColumnIndexOrThrow(_cursor, "host_id");
            int _cursorIndexOfPinValue = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
            int _cursorIndexOfCertificateData = CursorUtil.getColumnIndexOrThrow(_cursor, "cert");
            // Rows are mapped the same way as in findByPins, including setting the id after
            // construction.
            _result = new ArrayList(_cursor.getCount());

            while(_cursor.moveToNext()) {
                long _tmpHostId = _cursor.getLong(_cursorIndexOfHostId);
                String _tmpPinValue;
                _tmpPinValue = _cursor.getString(_cursorIndexOfPinValue);
                byte[] _tmpCertificateData;
                _tmpCertificateData = _cursor.getBlob(_cursorIndexOfCertificateData);
                CertificateRecord _item = new CertificateRecord(_tmpHostId, _tmpPinValue, _tmpCertificateData);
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
    public int update(CertificateRecord data) {
        this.database.assertNotSuspendingTransaction();
        int _total = 0;
        this.database.beginTransaction();

        try {
            // handle returns the number of rows changed, which is 0 when no row has the record's
            // id.
            _total += this.updateAdapter.handle(data);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }

        return _total;
    }

    @Override
    public long insert(CertificateRecord data) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();

        long _result;
        try {
            // Returns the row id that SQLite stored, so a record passed in with id 0 gets back the
            // id the database assigned.
            _result = this.insertionAdapter.insertAndReturnId(data);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }

        return _result;
    }

    @Override
    public int delete(CertificateRecord data) {
        this.database.assertNotSuspendingTransaction();
        int _total = 0;
        this.database.beginTransaction();

        try {
            // Gives 0 when the row was already gone, and 1 when one row with the record's id was
            // removed.
            _total += this.deletionAdapter.handle(data);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }

        return _total;
    }

}
