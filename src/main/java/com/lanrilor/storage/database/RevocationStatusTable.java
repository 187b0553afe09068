/*
 * Defines the SQLite schema for revocation status rows, keyed by an autoincrement id, with a sha1
 * alias, a subject and required integer fields for next update, status, nonce and response
 * verification, retry count, role and usage policy errors. The two ALTER statements add the role
 * and usage policy errors columns to a table that lacks them.
 */
package com.lanrilor.storage.database;

public class RevocationStatusTable
{
   public static final String TABLE_NAME = "RevocationStatus";
   public static String ID_COLUMN = "_id";
   public static String SHA1_ALIAS_COLUMN = "sha1Alias";
   public static String SUBJECT_COLUMN = "subject";
   public static String NEXT_UPDATE_COLUMN = "nextUpdate";
   public static String REVOCATION_STATUS_COLUMN = "revocationStatus";
   public static String NONCE_VERIFIED_COLUMN = "nonceVerified";
   public static String RESPONSE_VERIFICATION_COLUMN = "responseVerification";
   public static String RETRY_COUNT_COLUMN = "retryCount";
   public static String ROLE_COLUMN = "role";
   public static String USAGE_POLICY_ERRORS_COLUMN = "usagePolicyErrors";

   public static final String CREATE_TABLE_SQL = "create table " + TABLE_NAME + "(" + ID_COLUMN + " INTEGER PRIMARY KEY AUTOINCREMENT, "
         + SHA1_ALIAS_COLUMN + " TEXT NOT NULL, "
         + SUBJECT_COLUMN + " TEXT NOT NULL, "
         + NEXT_UPDATE_COLUMN + " INTEGER NOT NULL, "
         + REVOCATION_STATUS_COLUMN + " INTEGER NOT NULL,"
         + NONCE_VERIFIED_COLUMN + " INTEGER NOT NULL,"
         + RESPONSE_VERIFICATION_COLUMN + " INTEGER NOT NULL,"
         + RETRY_COUNT_COLUMN + " INTEGER NOT NULL,"
         + ROLE_COLUMN + " INTEGER NOT NULL, "
         + USAGE_POLICY_ERRORS_COLUMN + " INTEGER NOT NULL);";

   /**
    * The default of 0 is required because SQLite rejects adding a NOT NULL column without a
    * default; existing rows receive 0.
    */
   public static final String ADD_ROLE_COLUMN_SQL = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + ROLE_COLUMN +" INTEGER NOT NULL DEFAULT 0;";
   public static final String ADD_USAGE_POLICY_ERRORS_COLUMN_SQL = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + USAGE_POLICY_ERRORS_COLUMN + " INTEGER NOT NULL DEFAULT 0;";
}
