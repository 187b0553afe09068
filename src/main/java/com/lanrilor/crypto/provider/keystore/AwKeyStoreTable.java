/*
 * Defines the table name, column names and creation SQL for the key store table that AwKeyStoreSpi
 * reads and writes through its content URI.
 */
package com.lanrilor.crypto.provider.keystore;

import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class AwKeyStoreTable
{
    public static final String TABLE_NAME = "AWKeyStoreTable";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_ALIAS = "alias";
    public static final String COLUMN_ENTRY_TYPE = "entry_type";
    /**
     * Holds wrapped key bytes for private and secret key entries and stays NULL for trusted
     * certificate entries.
     */
    public static final String COLUMN_KEY_DATA = "private_or_secret_key";
    public static final String COLUMN_KEY_ALGORITHM = "key_algorithm";
    public static final String COLUMN_LEAF_CERT = "leaf_certificate";
    /**
     * For private key entries this holds the chain after the leaf, concatenated; for trusted
     * certificate entries it holds the single certificate.
     */
    public static final String COLUMN_CA_CERTS = "ca_certificates";

    /**
     * The alias column is not declared UNIQUE, so one row per alias is kept only because the store
     * methods check the existing entry type before inserting.
     */
    public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
            + TABLE_NAME + "("
            + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_ALIAS + " TEXT NOT NULL,"
            + COLUMN_ENTRY_TYPE + " INTEGER NOT NULL,"
            + COLUMN_KEY_DATA + " BLOB NULL,"
            + COLUMN_KEY_ALGORITHM + " TEXT NULL,"
            + COLUMN_LEAF_CERT + " BLOB NULL,"
            + COLUMN_CA_CERTS + " BLOB NULL);";
}
