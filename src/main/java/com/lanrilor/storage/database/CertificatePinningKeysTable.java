/*
 * Holds the schema strings for pinned keys: each row links a host_id to a required key text and an
 * optional certificate blob, and ALTER_STATEMENTS lists the upgrade steps.
 */
package com.lanrilor.storage.database;

public class CertificatePinningKeysTable {
    public static final String TABLE_NAME = "CertificatePinningKeys";
    public static final String ID_COLUMN = "_id";
    public static final String HOST_ID_COLUMN = "host_id";
    public static final String KEY_COLUMN = "key";
    public static final String CERT_COLUMN = "cert";
    /**
     * Column names are written out literally here, so renaming a constant above does not change
     * this statement.
     */
    public static final String CREATE_TABLE_SQL = "create table CertificatePinningKeys(_id INTEGER PRIMARY KEY AUTOINCREMENT, host_id INTEGER NOT NULL,"
        + "key TEXT NOT NULL,"
        + "cert BLOB);";

    // Adds the certificate column to an existing table
    public static final String[] ALTER_STATEMENTS = {
            "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + CERT_COLUMN + " BLOB;"
    };
}
