package com.lanrilor.storage.databases;

import android.content.Context;

/**
 * Hands out the secure preferences databases by type (1: the secure database awsdk.db).
 */
public final class DataBaseFactory {

    public static final int SECURE_DATABASE = 1;

    private static final DataBaseFactory INSTANCE = new DataBaseFactory();

    private SecureDatabase secureDatabase;

    private DataBaseFactory() {
    }

    public static DataBaseFactory getInstance() {
        return INSTANCE;
    }

    public synchronized DatabaseApi getDatabase(Context context, int databaseType) {
        if (databaseType != SECURE_DATABASE) {
            throw new IllegalArgumentException("Unknown database type " + databaseType);
        }
        if (secureDatabase == null) {
            secureDatabase = new SecureDatabase(context);
        }
        return secureDatabase;
    }

    /** Closes and deletes every database this factory hands out. */
    public synchronized void wipeAll(Context context) {
        (secureDatabase != null ? secureDatabase : new SecureDatabase(context)).wipe();
        secureDatabase = null;
    }
}
