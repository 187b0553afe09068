/*
 * Defines the app's Room database of certificate-pinning keys, pinned hosts and pinning-failure
 * records, and serves it as one shared instance per process. getInstance builds the database
 * lazily under a lock, choosing an in-memory store when RuntimeEnvironment.isTestPackage() reports
 * true and the file "awsdk2.db" otherwise. Both builders register the same chain of step
 * migrations from version 1 to 10 and the same onCreate callback. That callback and several
 * migrations create tables with raw SQL because those tables are not Room entities. Callers reach
 * the data through the four DAO accessors, and clear() closes the instance so the next getInstance
 * call builds a fresh one.
 */
package com.lanrilor.storage.databases

import android.content.Context
import android.database.sqlite.SQLiteException
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import app.debug.RuntimeEnvironment
import com.lanrilor.certpinning.SSLPinningFailureDao
import com.lanrilor.certpinning.SSLPinningFailureHostDao
import com.lanrilor.certpinning.SSLPinningFailureHostRecord
import com.lanrilor.certpinning.SSLPinningFailureTimeRecord
import com.lanrilor.mutualtls.ClientTLSStorageSchema
import com.lanrilor.storage.dao.CertificateKeysDao
import com.lanrilor.storage.dao.HostDao
import com.lanrilor.storage.database.CertificatePinningHostTable
import com.lanrilor.storage.database.CertificatePinningKeysTable
import com.lanrilor.storage.database.RevocationStatusTable
import com.lanrilor.storage.entity.CertificateRecord
import com.lanrilor.storage.entity.HostRecord
import com.lanrilor.storage.entity.PinConverters
import com.lanrilor.util.LanriLorLog

/**
 * Only these four entities are created and checked by Room; the version must equal the end of the
 * last migration, so raising it needs a new Migration registered in both builders in
 * buildDatabase.
 */
@Database(entities = [CertificateRecord::class, HostRecord::class, SSLPinningFailureHostRecord::class, SSLPinningFailureTimeRecord::class], version = 10)
@TypeConverters(PinConverters::class)
abstract class UnSecureDB : RoomDatabase() {

    companion object {
        private const val TAG = "UnSecureDB"
        /**
         * Volatile so a thread that skips the lock in getInstance still sees a fully built
         * database once another thread has published it.
         */
        @Volatile
        private var instance: UnSecureDB? = null

        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Statements run in list order, and a failure stops the ones after it.
                for (sql in CertificatePinningKeysTable.ALTER_STATEMENTS) {
                    try {
                        database.execSQL(sql)
                        LanriLorLog.debug(TAG, "alterAppSettings: sql success \"$sql\"")
                    } catch (e: SQLiteException) {
                        LanriLorLog.error(TAG, "alterAppSettings: sql failure \"$sql\"", e)
                        // Rethrowing lets the failure escape migrate, so the upgrade does not
                        // complete instead of leaving a half-altered table.
                        throw e
                    }
                }
            }
        }

        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Tables added in migrations 2 to 5 are not Room entities, so a fresh install
                // never reaches these steps and gets them from the onCreate callbacks instead.
                database.execSQL(RevocationStatusTable.CREATE_TABLE_SQL)
            }
        }
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL(ClientTLSStorageSchema.CREATE_TABLE_SQL)
            }
        }
        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL(
                    "create table SQLCipherRawKey(" +
                            "_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT NOT NULL," +
                            " timestamp TEXT NOT NULL);"
                )
            }
        }
        val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.query("PRAGMA table_info(RevocationStatus);").use { cursor ->
                    val nameIndex = cursor.getColumnIndex("name")
                    // The sequence yields the same cursor after each successful moveToNext and
                    // ends when it returns false; map reads the name at the current row before the
                    // next advance.
                    val result = generateSequence {
                        if (cursor.moveToNext()) cursor else null
                    }.map { cursor.getString(nameIndex) }.toSet()
                    // Only add the columns that are not present yet
                    if (!result.contains(RevocationStatusTable.ROLE_COLUMN)) {
                        // Example: if RevocationStatus already has the role column but lacks the
                        // usage-policy column, only the second ALTER runs.
                        database.execSQL(RevocationStatusTable.ADD_ROLE_COLUMN_SQL)
                    }
                    if (!result.contains(RevocationStatusTable.USAGE_POLICY_ERRORS_COLUMN)) {
                        database.execSQL(RevocationStatusTable.ADD_USAGE_POLICY_ERRORS_COLUMN_SQL)
                    }
                }
            }
        }
        private val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL(
                    "DROP TABLE IF EXISTS SDKTrustStoreCerts"
                )
            }
        }
        private val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Both tables are rebuilt through temporary copies
                database.execSQL(
                    ("create table CertificatePinningKeysTemp(\n" +
                            "                    _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
                            "                    host_id INTEGER NOT NULL, \n" +
                            "                    key TEXT NOT NULL, \n" +
                            "                    cert BLOB, \n" +
                            "                    FOREIGN KEY(host_id) REFERENCES CertificatePinningHost(${CertificatePinningHostTable.ID_COLUMN}));").trimMargin()
                )

                // Copying _id explicitly keeps every key's row id, so host_id values and other
                // references stay valid.
                database.execSQL(
                    ("INSERT INTO CertificatePinningKeysTemp \n" +
                            "                        (_id, host_id, key, cert) \n" +
                            "                        SELECT _id, host_id, key, cert \n" +
                            "                        FROM CertificatePinningKeys").trimMargin()
                )

                database.execSQL("DROP TABLE CertificatePinningKeys")

                database.execSQL("ALTER TABLE CertificatePinningKeysTemp RENAME TO CertificatePinningKeys")

                database.execSQL(
                    ("create table CertificatePinningHostTemp(\n" +
                            "                    ${CertificatePinningHostTable.ID_COLUMN} INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
                            "                    ${CertificatePinningHostTable.HOST_COLUMN} TEXT UNIQUE NOT NULL);").trimMargin()
                )

                // Host ids are copied unchanged because the rebuilt keys table links to them
                // through host_id.
                database.execSQL(
                    ("INSERT INTO CertificatePinningHostTemp \n" +
                            "                        (${CertificatePinningHostTable.ID_COLUMN}, ${CertificatePinningHostTable.HOST_COLUMN}) \n" +
                            "                        SELECT ${CertificatePinningHostTable.ID_COLUMN}, ${CertificatePinningHostTable.HOST_COLUMN} \n" +
                            "                        FROM CertificatePinningHost").trimMargin()
                )

                database.execSQL("DROP TABLE CertificatePinningHost")

                database.execSQL("ALTER TABLE CertificatePinningHostTemp RENAME TO CertificatePinningHost")
            }
        }
        private val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL(
                    "ALTER TABLE CertificatePinningHost ADD COLUMN pin_source INTEGER;"
                )
                // SQLite needs a non-null default to add a NOT NULL column to a table with rows,
                // so every existing host gets pin_version 1 while pin_source stays null.
                database.execSQL(
                    "ALTER TABLE CertificatePinningHost ADD COLUMN pin_version INTEGER NOT NULL DEFAULT 1;"
                )
            }
        }
        private val MIGRATION_9_10 = object : Migration(9, 10) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // This schema and index are meant to match the tables Room generates for the two
                // failure-record entities, since Room checks entity tables after migrating.
                database.execSQL(
                    "CREATE TABLE IF NOT EXISTS sslPinningFailureHostTable " +
                            "(`hostName` TEXT NOT NULL, " +
                            "`port` INTEGER NOT NULL, " +
                            "`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                            "UNIQUE(`hostName`, `port`))"
                )
                database.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS `index_sslPinningFailureHostTable_hostName_port` " +
                            "ON `sslPinningFailureHostTable` (`hostName`, `port`)"
                )
                // Failure times link to a host row through hostId, with no cascading on update or
                // delete.
                database.execSQL(
                    "CREATE TABLE IF NOT EXISTS sslPinningFailureTimeTable " +
                            "(`hostId` INTEGER NOT NULL, " +
                            "`time` INTEGER NOT NULL, " +
                            "`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                            "FOREIGN KEY(`hostId`) " +
                            "REFERENCES `sslPinningFailureHostTable`(`_id`) " +
                            "ON UPDATE NO ACTION ON DELETE NO ACTION )"
                )
            }
        }

        @JvmStatic
        fun clear() {
            // Closing and dropping the reference makes the next getInstance build a new database;
            // for the in-memory variant the stored data is gone.
            instance?.close()
            instance = null
        }

        @JvmStatic
        fun getInstance(context: Context): UnSecureDB {
            // Double-checked locking: the unlocked read serves the common case, and the second
            // read inside synchronized stops two threads from each building a database.
            return instance ?: synchronized(this) {
                // Only the context from the first successful call is used; later calls get the
                // cached instance and their context is ignored.
                instance ?: buildDatabase(context).also {
                    instance = it
                }
            }
        }

        private fun buildDatabase(context: Context): UnSecureDB {
            val unSecureDB: UnSecureDB = if (RuntimeEnvironment.isTestPackage()) {
                // Room applies the registered steps in sequence from the stored version, so a
                // database at version 4 runs 4_5 through 9_10 in that order.
                Room.inMemoryDatabaseBuilder(context, UnSecureDB::class.java)
                    .addMigrations(MIGRATION_1_2)
                    .addMigrations(MIGRATION_2_3)
                    .addMigrations(MIGRATION_3_4)
                    .addMigrations(MIGRATION_4_5)
                    .addMigrations(MIGRATION_5_6)
                    .addMigrations(MIGRATION_6_7)
                    .addMigrations(MIGRATION_7_8)
                    .addMigrations(MIGRATION_8_9)
                    .addMigrations(MIGRATION_9_10)
                    .addCallback(object : RoomDatabase.Callback() {
                        // onCreate runs only when the database is created new at the current
                        // version, when no migration runs, so the raw-SQL tables from migrations 2
                        // to 5 are created here.
                        override fun onCreate(db: SupportSQLiteDatabase) {
                            super.onCreate(db)
                            db.execSQL(RevocationStatusTable.CREATE_TABLE_SQL)
                            db.execSQL(ClientTLSStorageSchema.CREATE_TABLE_SQL)
                            db.execSQL(
                                "create table SQLCipherRawKey(_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT NOT NULL, timestamp TEXT NOT NULL);")
                        }
                    })
                    .allowMainThreadQueries()
                    .build()
            } else {
                // The file-backed branch registers the same migrations and onCreate tables as the
                // in-memory one; a change to either list has to be made in both branches.
                Room.databaseBuilder(context, UnSecureDB::class.java, "awsdk2.db")
                    .addMigrations(MIGRATION_1_2)
                    .addMigrations(MIGRATION_2_3)
                    .addMigrations(MIGRATION_3_4)
                    .addMigrations(MIGRATION_4_5)
                    .addMigrations(MIGRATION_5_6)
                    .addMigrations(MIGRATION_6_7)
                    .addMigrations(MIGRATION_7_8)
                    .addMigrations(MIGRATION_8_9)
                    .addMigrations(MIGRATION_9_10)
                    .addCallback(object : RoomDatabase.Callback() {
                        override fun onCreate(db: SupportSQLiteDatabase) {
                            super.onCreate(db)
                            db.execSQL(RevocationStatusTable.CREATE_TABLE_SQL)
                            db.execSQL(ClientTLSStorageSchema.CREATE_TABLE_SQL)
                            db.execSQL(
                                "create table SQLCipherRawKey(_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT NOT NULL, timestamp TEXT NOT NULL);")
                        }
                    })
                    .allowMainThreadQueries()
                    .build()
            }
            return unSecureDB;
        }
    }

    /**
     * Room generates the implementation, and each DAO runs against this instance's tables.
     */
    abstract fun getCertificateKeysDao(): CertificateKeysDao

    abstract fun getHostDao(): HostDao

    abstract fun getSslPinningFailureHostDao(): SSLPinningFailureHostDao

    abstract fun getSslPinningFailureDao(): SSLPinningFailureDao
}
