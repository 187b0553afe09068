/*
 * Defines the SQLite table name, column names and CREATE statement for pinned hosts, where each
 * host text is required and unique.
 */
package com.lanrilor.storage.database;

public class CertificatePinningHostTable {
    public static final String TABLE_NAME = "CertificatePinningHost";
    public static String ID_COLUMN = "_id";
    public static String HOST_COLUMN = "host";
    public static final String CREATE_TABLE_SQL = "create table " + TABLE_NAME + "(" + ID_COLUMN + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + HOST_COLUMN + " TEXT UNIQUE NOT NULL);";
}
