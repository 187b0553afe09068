package com.lanrilor.storage.databases;

import android.content.Context;

import com.lanrilor.storage.SqlCipherDatabaseHelper;

import core.app.database.cipher.SqlCipherDatabaseOpener;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * The SDK's secure database (awsdk.db), opened with the key SqlCipherKeyManager provides.
 */
public class SecureDatabase extends DelegatingDatabase {

    /** Preference set when the database was keyed with the password cut at its first null char. */
    public static final String TRIMMED_PASSCODE_KEY = "awsdk.db_trimmed_passcode";

    private final Context context;
    private SqlCipherDatabaseHelper helper;
    private SQLiteDatabase database;

    public SecureDatabase(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    protected synchronized SQLiteDatabase getDatabase() {
        if (database == null || !database.isOpen()) {
            helper = new SqlCipherDatabaseHelper(context, new SqlCipherDatabaseHelper.SqlCipherHook());
            database = SqlCipherDatabaseOpener.openDatabase(context, helper, new SqlCipherKeyManager(context).getDatabaseKey());
            if (database == null) {
                throw new IllegalStateException("Unable to open the secure database");
            }
        }
        return database;
    }

    /** Closes the database and deletes its file. */
    public synchronized void wipe() {
        if (helper != null) {
            helper.close();
        }
        database = null;
        context.deleteDatabase("awsdk.db");
    }
}
