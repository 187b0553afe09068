/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteOpenHelper: the SQLCipher native library only runs on
 * Android devices, so the database is opened, created and upgraded by the platform's SQLiteOpenHelper. The
 * password is accepted and not applied (see SQLiteDatabase); the hook runs as the database opens.
 */
package net.sqlcipher.database;

import android.content.Context;

public abstract class SQLiteOpenHelper {

    private final SQLiteDatabaseHook hook;
    private final android.database.sqlite.SQLiteOpenHelper platformHelper;
    private SQLiteDatabase database;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        this(context, name, factory, version, null);
    }

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version,
                            SQLiteDatabaseHook hook) {
        this.hook = hook;
        // The factory is dropped here, unlike SQLCipher, which passes it to the opened database.
        this.platformHelper = new android.database.sqlite.SQLiteOpenHelper(context, name, null, version) {
            @Override
            public void onConfigure(android.database.sqlite.SQLiteDatabase db) {
                // Both hooks run with no key applied between them; SQLCipher keys between preKey
                // and postKey.
                if (SQLiteOpenHelper.this.hook != null) {
                    SQLiteDatabase wrapped = wrap(db);
                    SQLiteOpenHelper.this.hook.preKey(wrapped);
                    SQLiteOpenHelper.this.hook.postKey(wrapped);
                }
            }

            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(wrap(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
            }

            @Override
            public void onOpen(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onOpen(wrap(db));
            }
        };
    }

    private synchronized SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
        if (database == null || !database.isOpen()) {
            database = new SQLiteDatabase(db);
        }
        return database;
    }

    /**
     * The password is ignored; SQLCipher keys the database with it.
     */
    public synchronized SQLiteDatabase getWritableDatabase(char[] password) {
        return wrap(platformHelper.getWritableDatabase());
    }

    public synchronized void close() {
        platformHelper.close();
        database = null;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public void onOpen(SQLiteDatabase db) {
    }
}
