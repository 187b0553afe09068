/*
 * Stand-in for SQLCipher's net.sqlcipher.SQLException (the SQLCipher native library only runs on Android devices).
 */
package net.sqlcipher;

public class SQLException extends android.database.SQLException {

    public SQLException() {
    }

    public SQLException(String message) {
        super(message);
    }

    public SQLException(String message, Throwable cause) {
        super(message, cause);
    }
}
