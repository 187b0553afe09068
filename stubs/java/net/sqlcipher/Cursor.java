/*
 * Stand-in for SQLCipher's net.sqlcipher.Cursor (the SQLCipher native library only runs on Android devices):
 * a plain android.database.Cursor.
 */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
