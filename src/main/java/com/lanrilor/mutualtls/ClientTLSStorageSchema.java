/*
 * Holds the SQLite table and column names for Mutual TLS certificate renewal settings, one row per
 * alias, and the statement that creates that table.
 */
package com.lanrilor.mutualtls;

/**
 * This class is the schema used to store the Mutual TLS Authentication certificate.
 */

public class ClientTLSStorageSchema
{
    public static final String TABLE_NAME = "ClientTLSAuthStorageSchema";
    public static String ID_COLUMN = "_id";
    public static String ALIAS_COLUMN = "alias";
    public static String ROTATE_BEFORE_EXP_COLUMN = "rotateCertB4ExpMillis";
    public static String MIN_VALIDITY_COLUMN = "minCertValidityPeriodMillis";
    public static String ROTATE_PERCENTAGE_COLUMN = "rotatePercentage";

    /**
     * Built once when the class loads. Because of ON CONFLICT REPLACE, inserting an alias that
     * already exists deletes the old row and inserts the new one.
     */
    public static final String CREATE_TABLE_SQL = "create table " + TABLE_NAME
            + "(" + ID_COLUMN + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + ALIAS_COLUMN + " TEXT NOT NULL, "
            + ROTATE_BEFORE_EXP_COLUMN + " INTEGER NOT NULL, "
            + MIN_VALIDITY_COLUMN + " INTEGER NOT NULL, "
            + ROTATE_PERCENTAGE_COLUMN + " INTEGER NOT NULL, "
            + "UNIQUE(" + ALIAS_COLUMN + ") ON CONFLICT REPLACE);";
}
