/*
 * Builds the database behind four DAOs over two certificate-pinning tables (hosts and their keys)
 * and two SSL-pinning-failure tables (hosts with ports, and failure times). Each DAO is created
 * lazily on first request with double-checked locking on a volatile field. `createOpenHelper`
 * defines schema version 10: table creation, a destructive drop, open-time setup that turns on
 * foreign keys and starts the invalidation tracker, and a validation pass that compares each
 * expected table layout with the one on disk. `clearAllTables` empties all four tables in one
 * transaction, then checkpoints and vacuums the file.
 */
package com.lanrilor.storage.databases;

import android.os.Build;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.lanrilor.certpinning.SSLPinningFailureDao;
import com.lanrilor.certpinning.SSLPinningFailureHostDao;
import com.lanrilor.certpinning.SSLPinningFailureTimeDaoImpl;
import com.lanrilor.certpinning.SSLPinningFailureHostDaoImpl;
import com.lanrilor.storage.dao.CertificateKeysDao;
import com.lanrilor.storage.dao.CertificatePinningHostDaoImpl;
import com.lanrilor.storage.dao.CertificatePinningKeyDaoImpl;
import com.lanrilor.storage.dao.HostDao;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class UnSecureDB_Impl extends UnSecureDB {
  /**
   * Cache for `getCertificateKeysDao`; volatile so the unlocked fast-path read never sees a
   * half-constructed DAO.
   */
  private volatile CertificateKeysDao certificateDao;

  /**
   * Cache for `getHostDao`, which builds it from `CertificatePinningHostDaoImpl`.
   */
  private volatile HostDao failureDao;

  private volatile SSLPinningFailureHostDao sslFailureDao;

  /**
   * Cache for `getSslPinningFailureDao`, which builds it from `SSLPinningFailureTimeDaoImpl`.
   */
  private volatile SSLPinningFailureDao certificatePinDao;

  @Override
  public CertificateKeysDao getCertificateKeysDao() {
    // The first check skips the lock once the DAO exists; only the first calls pay for
    // synchronization.
    if (certificateDao != null) {
      return certificateDao;
    } else {
      synchronized(this) {
        // Re-checked under the lock so two threads racing past the first check still create a
        // single instance; the other three getters follow the same pattern.
        if(certificateDao == null) {
          certificateDao = new CertificatePinningKeyDaoImpl(this);
        }
        return certificateDao;
      }
    }
  }

  @Override
  public HostDao getHostDao() {
    if (failureDao != null) {
      return failureDao;
    } else {
      synchronized(this) {
        if(failureDao == null) {
          failureDao = new CertificatePinningHostDaoImpl(this);
        }
        return failureDao;
      }
    }
  }

  @Override
  public SSLPinningFailureHostDao getSslPinningFailureHostDao() {
    if (sslFailureDao != null) {
      return sslFailureDao;
    } else {
      synchronized(this) {
        if(sslFailureDao == null) {
          sslFailureDao = new SSLPinningFailureHostDaoImpl(this);
        }
        return sslFailureDao;
      }
    }
  }

  @Override
  public SSLPinningFailureDao getSslPinningFailureDao() {
    if (certificatePinDao != null) {
      return certificatePinDao;
    } else {
      synchronized(this) {
        if(certificatePinDao == null) {
          certificatePinDao = new SSLPinningFailureTimeDaoImpl(this);
        }
        return certificatePinDao;
      }
    }
  }

  @Override
  public void clearAllTables() {
    // Room rejects this call on the main thread, because the deletes and VACUUM below block on
    // disk I/O.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    final boolean _supportsDeferForeignKeys = Build.VERSION.SDK_INT >= 21;
    try {
      if(!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      if (_supportsDeferForeignKeys) {
        // Deferred checks run only at commit, when every table is already empty, so the order of
        // the DELETE statements cannot trip a foreign-key constraint.
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      _db.execSQL("DELETE FROM `CertificatePinningKeys`");
      _db.execSQL("DELETE FROM `CertificatePinningHost`");
      _db.execSQL("DELETE FROM `sslPinningFailureTimeTable`");
      _db.execSQL("DELETE FROM `sslPinningFailureHostTable`");
      super.setTransactionSuccessful();
    } finally {
      // Runs even when a DELETE throws; without the success mark the transaction rolls back,
      // leaving all four tables intact.
      super.endTransaction();
      if(!_supportsDeferForeignKeys) {
        // Restores enforcement on old platforms so later writes on this connection are checked
        // again.
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      // A FULL checkpoint copies the write-ahead log back into the main file before VACUUM; the
      // result cursor is only closed, not read.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction, so it is skipped when a caller's outer
      // transaction is still open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because there are no FTS shadow tables or views; the tracker watches
    // just the four named tables for change notifications.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "CertificatePinningKeys","CertificatePinningHost","sslPinningFailureHostTable","sslPinningFailureTimeTable");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // Schema version 10. The two strings after the delegate are checked against the
    // `identity_hash` row that `createAllTables` writes, so a schema change without a version bump
    // is detected on open.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(10) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // `host_id` references `CertificatePinningHost._id` with NO ACTION, so once `onOpen`
        // enables foreign keys, a host row with keys cannot be deleted before its keys.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `CertificatePinningKeys` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `host_id` INTEGER NOT NULL, `key` TEXT NOT NULL, `cert` BLOB, FOREIGN KEY(`host_id`) REFERENCES `CertificatePinningHost`(`_id`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `CertificatePinningHost` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `host` TEXT NOT NULL, `pin_source` INTEGER, `pin_version` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `sslPinningFailureHostTable` (`hostName` TEXT NOT NULL, `port` INTEGER NOT NULL, `_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        // The unique index allows one row per (hostName, port) pair; inserting the same pair twice
        // raises a constraint conflict.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_sslPinningFailureHostTable_hostName_port` ON `sslPinningFailureHostTable` (`hostName`, `port`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `sslPinningFailureTimeTable` (`hostId` INTEGER NOT NULL, `time` INTEGER NOT NULL, `_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, FOREIGN KEY(`hostId`) REFERENCES `sslPinningFailureHostTable`(`_id`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd1de36544206697022c7fbaab0381a13')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Used for destructive migration: all four tables are dropped, and registered callbacks
        // are told afterwards so they can react to the data loss.
        _db.execSQL("DROP TABLE IF EXISTS `CertificatePinningKeys`");
        _db.execSQL("DROP TABLE IF EXISTS `CertificatePinningHost`");
        _db.execSQL("DROP TABLE IF EXISTS `sslPinningFailureHostTable`");
        _db.execSQL("DROP TABLE IF EXISTS `sslPinningFailureTimeTable`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        _db.execSQL("PRAGMA foreign_keys = ON");
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
        // Removes FTS synchronization triggers that may be left over after a migration.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // For each table an expected `TableInfo` is built (column type, not-null flag, primary-key
        // position, foreign keys, indices) and compared with `TableInfo.read` from disk. The first
        // mismatch fails validation with both layouts in the message; for example, a disk table
        // whose `cert` column is NOT NULL differs from the expected `false` flag.
        final HashMap<String, TableInfo.Column> _columnsCertificatePinningKeys = new HashMap<String, TableInfo.Column>(4);
        // Position 1 marks `_id` as the first (and only) primary-key column; 0 means the column is
        // not part of the key.
        _columnsCertificatePinningKeys.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCertificatePinningKeys.put("host_id", new TableInfo.Column("host_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCertificatePinningKeys.put("key", new TableInfo.Column("key", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCertificatePinningKeys.put("cert", new TableInfo.Column("cert", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCertificatePinningKeys = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysCertificatePinningKeys.add(new TableInfo.ForeignKey("CertificatePinningHost", "NO ACTION", "NO ACTION", Arrays.asList("host_id"), Arrays.asList("_id")));
        final HashSet<TableInfo.Index> _indicesCertificatePinningKeys = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCertificatePinningKeys = new TableInfo("CertificatePinningKeys", _columnsCertificatePinningKeys, _foreignKeysCertificatePinningKeys, _indicesCertificatePinningKeys);
        final TableInfo _existingCertificatePinningKeys = TableInfo.read(_db, "CertificatePinningKeys");
        if (!_infoCertificatePinningKeys.equals(_existingCertificatePinningKeys)) {
          return new RoomOpenHelper.ValidationResult(false, "CertificatePinningKeys(com.lanrilor.storage.entity.CertificateRecord).\n"
                  + " Expected:\n" + _infoCertificatePinningKeys + "\n"
                  + " Found:\n" + _existingCertificatePinningKeys);
        }
        final HashMap<String, TableInfo.Column> _columnsCertificatePinningHost = new HashMap<String, TableInfo.Column>(4);
        _columnsCertificatePinningHost.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCertificatePinningHost.put("host", new TableInfo.Column("host", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCertificatePinningHost.put("pin_source", new TableInfo.Column("pin_source", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCertificatePinningHost.put("pin_version", new TableInfo.Column("pin_version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCertificatePinningHost = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCertificatePinningHost = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCertificatePinningHost = new TableInfo("CertificatePinningHost", _columnsCertificatePinningHost, _foreignKeysCertificatePinningHost, _indicesCertificatePinningHost);
        final TableInfo _existingCertificatePinningHost = TableInfo.read(_db, "CertificatePinningHost");
        if (!_infoCertificatePinningHost.equals(_existingCertificatePinningHost)) {
          return new RoomOpenHelper.ValidationResult(false, "CertificatePinningHost(com.lanrilor.storage.entity.HostRecord).\n"
                  + " Expected:\n" + _infoCertificatePinningHost + "\n"
                  + " Found:\n" + _existingCertificatePinningHost);
        }
        final HashMap<String, TableInfo.Column> _columnsSslPinningFailureHostTable = new HashMap<String, TableInfo.Column>(3);
        _columnsSslPinningFailureHostTable.put("hostName", new TableInfo.Column("hostName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSslPinningFailureHostTable.put("port", new TableInfo.Column("port", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSslPinningFailureHostTable.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSslPinningFailureHostTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSslPinningFailureHostTable = new HashSet<TableInfo.Index>(1);
        // The index must match by name, uniqueness and column order (hostName, then port), or
        // validation fails.
        _indicesSslPinningFailureHostTable.add(new TableInfo.Index("index_sslPinningFailureHostTable_hostName_port", true, Arrays.asList("hostName", "port")));
        final TableInfo _infoSslPinningFailureHostTable = new TableInfo("sslPinningFailureHostTable", _columnsSslPinningFailureHostTable, _foreignKeysSslPinningFailureHostTable, _indicesSslPinningFailureHostTable);
        final TableInfo _existingSslPinningFailureHostTable = TableInfo.read(_db, "sslPinningFailureHostTable");
        if (!_infoSslPinningFailureHostTable.equals(_existingSslPinningFailureHostTable)) {
          return new RoomOpenHelper.ValidationResult(false, "sslPinningFailureHostTable(com.lanrilor.certpinning.SSLPinningFailureHostRecord).\n"
                  + " Expected:\n" + _infoSslPinningFailureHostTable + "\n"
                  + " Found:\n" + _existingSslPinningFailureHostTable);
        }
        final HashMap<String, TableInfo.Column> _columnsSslPinningFailureTimeTable = new HashMap<String, TableInfo.Column>(3);
        _columnsSslPinningFailureTimeTable.put("hostId", new TableInfo.Column("hostId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSslPinningFailureTimeTable.put("time", new TableInfo.Column("time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSslPinningFailureTimeTable.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSslPinningFailureTimeTable = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysSslPinningFailureTimeTable.add(new TableInfo.ForeignKey("sslPinningFailureHostTable", "NO ACTION", "NO ACTION", Arrays.asList("hostId"), Arrays.asList("_id")));
        final HashSet<TableInfo.Index> _indicesSslPinningFailureTimeTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSslPinningFailureTimeTable = new TableInfo("sslPinningFailureTimeTable", _columnsSslPinningFailureTimeTable, _foreignKeysSslPinningFailureTimeTable, _indicesSslPinningFailureTimeTable);
        final TableInfo _existingSslPinningFailureTimeTable = TableInfo.read(_db, "sslPinningFailureTimeTable");
        if (!_infoSslPinningFailureTimeTable.equals(_existingSslPinningFailureTimeTable)) {
          return new RoomOpenHelper.ValidationResult(false, "sslPinningFailureTimeTable(com.lanrilor.certpinning.SSLPinningFailureTimeRecord).\n"
                  + " Expected:\n" + _infoSslPinningFailureTimeTable + "\n"
                  + " Found:\n" + _existingSslPinningFailureTimeTable);
        }
        // Reached only when all four tables matched their expected layouts.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "d1de36544206697022c7fbaab0381a13", "5184c39b7671bfdd6df8c9b575241cdd");
    // The factory carried in `config` creates the actual helper, so the caller chooses which
    // SQLite implementation runs these callbacks.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }
}
