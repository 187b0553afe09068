/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabaseHook (the SQLCipher native library only runs on
 * Android devices): called around the keying of a database as it opens.
 */
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {

    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
