/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteException (the SQLCipher native library only runs on
 * Android devices).
 */
package net.sqlcipher.database;

import net.sqlcipher.SQLException;

public class SQLiteException extends SQLException {

    public SQLiteException() {
    }

    public SQLiteException(String message) {
        super(message);
    }

    public SQLiteException(String message, Throwable cause) {
        super(message, cause);
    }
}
