/*
 * Opens the encrypted SDK database through SQLCipher. On a fresh file it builds the newest schema
 * at once, and on upgrade it moves an older file forward one version gate at a time. The
 * constructor hands a SqlCipherHook to the open helper, which calls the hook's preKey and postKey
 * around keying each connection. postKey picks the cipher compatibility mode from a value kept in
 * shared preferences. onCreate and onUpgrade share small statement runners, each of which logs a
 * failing statement and rethrows it, so the error leaves the create or upgrade call instead of the
 * remaining steps running.
 */
package com.lanrilor.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.util.LanriLorLog;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Usage of this versioning scheme must follow the pattern:
 *  "New database creation = Use only the newest version of stuff"
 *  "Upgraded database     = Version add statements so their versions are both lower than the new version statement"
 */
public class SqlCipherDatabaseHelper extends SQLiteOpenHelper {

    public static final String COPY_KEY_NAME = "awsdk_copy_key";
    public static final String DB_HASHCODE_KEY = "dbHashcode";
    public static final String BACKUP_FILE_NAME = "awsdk_backup.txt";
    public static final int CIPHER_VERSION_CURRENT = 4;
    public static final int CIPHER_VERSION_LEGACY = 3;
    /**
     * Preference key in the private "awsdk_preferences" file where postKey records the cipher
     * version, compared there against CIPHER_VERSION_CURRENT and CIPHER_VERSION_LEGACY.
     */
    public static final String CIPHER_VERSION_KEY = "awsdk.db_sqlcipher_version";

    private static final String LOG_TAG = "SqlCipherDatabaseHelper";


    /**
     * The hook gets its context here, before any get of the database, because postKey reads shared
     * preferences through that context. loadLibs loads the SQLCipher native libraries, which must
     * happen before the first connection is opened.
     */
    public SqlCipherDatabaseHelper(Context context, SqlCipherHook hook) {
        // DB_VERSION_UPDATE_11 is the target version, so onUpgrade receives it as newVersion and
        // every gate up to 11 can fire.
        super(context, "awsdk.db", null,
                DatabaseContract.DB_VERSION_UPDATE_11, hook);

        hook.setContext(context);
        SQLiteDatabase.loadLibs(context);
    }

    /**
     * Runs the SCEP alter statements in order. Only the version-11 gate calls it, because onCreate
     * builds the table from createTableSql instead.
     */
    private void runScepStatements(SQLiteDatabase db) {
        for (String alterCmd : ScepEnrollmentInfoStore.upgradeStatements) {
            try {
                db.execSQL(alterCmd);
            } catch (SQLiteException e) {
                LanriLorLog.error(LOG_TAG, "alterSCEPInfoStore: sql failure \"" + alterCmd + "\"", e);
                throw e;
            }
        }
    }

    /**
     * Has no IF NOT EXISTS, so it may run only once per file. onCreate calls it on a fresh file
     * and the version-10 gate calls it on an upgrade, and the two paths never both run for one
     * open.
     */
    private void createCategoryIndex(SQLiteDatabase db) {
        String createIndex = null;
        try{
            createIndex = "CREATE INDEX idx_name_category on appSettingsTable(settingsCategory);";
            db.execSQL(createIndex);
        } catch (SQLiteException e) {
            LanriLorLog.error(LOG_TAG, "createAppSettingsIndexes: sql failure \"" + createIndex + "\"", e);
            throw e;
        }
    }
    /**
     * Only the version-5 upgrade gate calls this, directly before createAppSettingsIndexes;
     * onCreate does not.
     */
    void runAppSettingsStatements(SQLiteDatabase db) {
        for (String alterCmd : DatabaseContract.MIGRATE_APP_SETTINGS_TABLE) {
            try {
                db.execSQL(alterCmd);
            } catch (SQLiteException e) {
                LanriLorLog.error(LOG_TAG, "alterAppSettings: sql failure \"" + alterCmd + "\"", e);
                throw e;
            }
        }
    }

    void createAppSettingsIndexes(SQLiteDatabase db) {
        for (String s : DatabaseContract.CREATE_KEY_INDEX) {
            try {
                db.execSQL(s);
            } catch (SQLiteException e) {
                LanriLorLog.error(LOG_TAG, "createAppSettingsIndexes: sql failure \"" + s + "\"", e);
                throw e;
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The app settings table is created before its indexes so the CREATE INDEX statements have
        // a table to target.
        db.execSQL(DatabaseContract.CREATE_SDK_SETTINGS_TABLE);
        db.execSQL(DatabaseContract.CREATE_APP_SETTINGS_TABLE);
        createAppSettingsIndexes(db);
        createCategoryIndex(db);
        db.execSQL(DatabaseContract.CREATE_CREDENTIAL_TABLE);
        db.execSQL("create table perAppDataUsageTable(_id INTEGER PRIMARY KEY AUTOINCREMENT, dateTime TEXT NOT NULL, bundleID TEXT NOT NULL, totalDataUsage NUMERIC NOT NULL, wifiUsage NUMERIC DEFAULT 0, cellularUsage NUMERIC DEFAULT 0,roamingUsage NUMERIC DEFAULT 0,dataSentStatus TEXT NOT NULL);");
        db.execSQL("create table perAppDataUsageTempTable(_id INTEGER PRIMARY KEY AUTOINCREMENT, dateTime TEXT NOT NULL, bundleID TEXT NOT NULL, totalDataUsage NUMERIC NOT NULL, wifiUsage NUMERIC DEFAULT 0, cellularUsage NUMERIC DEFAULT 0,roamingUsage NUMERIC DEFAULT 0);");
        String keyStoreTableCreationStatement = "CREATE TABLE IF NOT EXISTS AWKeyStoreTable(_id INTEGER PRIMARY KEY AUTOINCREMENT, alias TEXT NOT NULL,entry_type INTEGER NOT NULL,private_or_secret_key BLOB NULL,key_algorithm TEXT NULL,leaf_certificate BLOB NULL,ca_certificates BLOB NULL);";
        db.execSQL(keyStoreTableCreationStatement);
        db.execSQL(CertificateStore.createCertificateTableSql);
        db.execSQL(CertificateStore.createCertificateUsageTableSql);
        // The SCEP table comes from createTableSql, not from the legacy statement plus alter steps
        // that the upgrade path uses.
        db.execSQL(ScepEnrollmentInfoStore.createTableSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Each gate runs when oldVersion < X <= newVersion, so steps apply once each, in the order
        // written. For example, an upgrade from 4 to 11 skips the gates for 2 and 3 and runs those
        // for 5 through 11.
        if (oldVersion < DatabaseContract.DB_VERSION_UPDATE_2 && newVersion >= DatabaseContract.DB_VERSION_UPDATE_2) {
            db.execSQL("create table perAppDataUsageTable(_id INTEGER PRIMARY KEY AUTOINCREMENT, dateTime TEXT NOT NULL, bundleID TEXT NOT NULL, totalDataUsage NUMERIC NOT NULL, wifiUsage NUMERIC DEFAULT 0, cellularUsage NUMERIC DEFAULT 0,roamingUsage NUMERIC DEFAULT 0,dataSentStatus TEXT NOT NULL);");
            db.execSQL("create table perAppDataUsageTempTable(_id INTEGER PRIMARY KEY AUTOINCREMENT, dateTime TEXT NOT NULL, bundleID TEXT NOT NULL, totalDataUsage NUMERIC NOT NULL, wifiUsage NUMERIC DEFAULT 0, cellularUsage NUMERIC DEFAULT 0,roamingUsage NUMERIC DEFAULT 0);");
        }
        if (oldVersion < DatabaseContract.DB_VERSION_UPDATE_3 && newVersion >= DatabaseContract.DB_VERSION_UPDATE_3) {
            // The version-6 gate drops this table, so it is created only when the upgrade stops
            // before 6. Going from 2 to 11 never creates it, and DROP TABLE IF EXISTS copes with
            // either case.
            if (newVersion < DatabaseContract.DB_VERSION_UPDATE_6) {
                // Clipboard table was only previously created in versions 3, 4 and 5.
                String CREATE_CLIPBOARDINFO_TABLE = "create table clipboardTable(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " clipMimeType TEXT NOT NULL, clipData TEXT NOT NULL, clipPackage TEXT NOT NULL );";
                db.execSQL(CREATE_CLIPBOARDINFO_TABLE);
            }
        }
        if (oldVersion < DatabaseContract.DB_VERSION_UPDATE_5 && newVersion >= DatabaseContract.DB_VERSION_UPDATE_5) {
            runAppSettingsStatements(db);
            createAppSettingsIndexes(db);
        }

        if (oldVersion < DatabaseContract.DB_VERSION_UPDATE_6 && newVersion >= DatabaseContract.DB_VERSION_UPDATE_6) {
            db.execSQL(String.format("DROP TABLE IF EXISTS %s", "clipboardTable"));
        }
        if (oldVersion < DatabaseContract.DB_VERSION_UPDATE_7 &&
                newVersion >= DatabaseContract.DB_VERSION_UPDATE_7) {
            LanriLorLog.info(LOG_TAG, "creating keystore table ");
            db.execSQL("CREATE TABLE IF NOT EXISTS AWKeyStoreTable(_id INTEGER PRIMARY KEY AUTOINCREMENT, alias TEXT NOT NULL,entry_type INTEGER NOT NULL,private_or_secret_key BLOB NULL,key_algorithm TEXT NULL,leaf_certificate BLOB NULL,ca_certificates BLOB NULL);");
        }
        if (oldVersion < DatabaseContract.DB_VERSION_UPDATE_8 &&
                newVersion >= DatabaseContract.DB_VERSION_UPDATE_8) {
            LanriLorLog.info(LOG_TAG, "creating Certificate table ");
            db.execSQL(CertificateStore.createCertificateTableSql);
            db.execSQL(CertificateStore.createCertificateUsageTableSql);
            // Sets migrateSDKCertData in the SDK's default preferences once the certificate tables
            // exist; nothing in this file reads the flag.
            SharedPreferences.Editor editor = SDKContextHolder.getInstance().getDefaultPreferences().edit();
            editor.putBoolean("migrateSDKCertData", true).apply();
        }
        if (oldVersion < DatabaseContract.DB_VERSION_UPDATE_9 &&
                newVersion >= DatabaseContract.DB_VERSION_UPDATE_9) {
            // Creates the legacy table shape so that the version-11 gate's alter statements apply
            // on top of it.
            db.execSQL(ScepEnrollmentInfoStore.legacyCreateTableSql);
        }
        if (oldVersion < DatabaseContract.DB_VERSION_UPDATE_10 &&
                newVersion >= DatabaseContract.DB_VERSION_UPDATE_10) {
            createCategoryIndex(db);
        }
        if (oldVersion < DatabaseContract.DB_VERSION_UPDATE_11 &&
                newVersion >= DatabaseContract.DB_VERSION_UPDATE_11) {
            runScepStatements(db);
        }
    }

    /**
     * Hook passed to the open helper. setContext must be called before the database is keyed,
     * because postKey dereferences the context.
     */
    public static class SqlCipherHook implements SQLiteDatabaseHook {

        private Context context;

        public Context getContext() {
            return context;
        }

        public void setContext(Context context) {
            this.context = context;
        }

        @Override
        public void preKey(SQLiteDatabase database) {
            database.execSQL("PRAGMA cipher_memory_security = OFF;");
        }

        @Override
        public void postKey(SQLiteDatabase database) {
            // Any stored value other than CIPHER_VERSION_CURRENT, including the -1 default, opens
            // the file with compatibility 3 and then stores 3 if it is not already stored. For
            // example, a first run reads -1, sets compatibility 3 and stores 3; the next run reads
            // 3, sets compatibility 3 and writes nothing. This class never stores 4.
            SharedPreferences sharedPrefs = context.getSharedPreferences("awsdk_preferences", Context.MODE_PRIVATE);
            int lastUsedCipherVersion = sharedPrefs.getInt(CIPHER_VERSION_KEY, -1);
            if(lastUsedCipherVersion != CIPHER_VERSION_CURRENT) {
                database.rawExecSQL("PRAGMA cipher_compatibility = 3;");
                if(lastUsedCipherVersion != CIPHER_VERSION_LEGACY) {
                    sharedPrefs.edit().putInt(CIPHER_VERSION_KEY, CIPHER_VERSION_LEGACY).apply();
                }
            }
        }
    }
}
