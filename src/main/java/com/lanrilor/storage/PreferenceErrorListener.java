/*
 * Declares the callback pair through which storage code reports an error or notable event as one
 * enum code plus optional string details.
 */
package com.lanrilor.storage;

import androidx.annotation.NonNull;

/**
 * Receives callbacks for notable preference storage events.
 */
public interface PreferenceErrorListener
{
    /**
     * Takes the same arguments as onPreferenceError, and the caller picks which of the two is
     * called; data may be empty when there are no details.
     */
    void onSecurePreferenceError(@NonNull PreferenceErrorCode code, String ... data);

    /**
     * The code must be non-null; data carries free-form strings whose meaning depends on the code.
     */
    void onPreferenceError(@NonNull PreferenceErrorCode code, String ... data);

    /**
     * Event codes passed to onSecurePreferenceError and onPreferenceError; callers may switch on these names, so renaming one
     * breaks them.
     */
    enum PreferenceErrorCode
    {
        /**
         * Order here sets each constant's ordinal, so inserting or reordering entries changes the
         * ordinal() values seen by any code that stores or compares them.
         */
        DB_EXIST_PASS_NULL,
        FAILED_TO_DECRYPT_EXISTED_DB_PASS,
        SDK_DB_PRAGMA_INTEG_CHK_FAIL,
        DECRYPTION_FAIL,
        ENCRYPTION_FAIL,
        NOT_IN_APP_PROCESS,
        UNEXPECTED_NULL_VALUE,
        WRONG_PASSCODE,
        AWSDK_PREF_FILEOBSERVER,
        AWSDK_PREF_CHANGELISTENER,
        NO_BACKUP_FOUND,
        COMPARE_MISMATCH,
        INSERTION_FAIL,
        QUERY_FAIL,
        COMMIT_FAIL,
        INVALID_TOKEN,
        MASTER_KEY_EXCEPTION,
        FETCH_EXCEPTION,
        COMPROMISE_STATUS,
        APP_STATUS_ENDPOINT,
        DECODE_FAILURE,
        HW_KEYSTORE_KEY_UNAVAILABLE,
        KEY_WRAP_LENGTH_MISMATCH,
        PREFERENCE_WRAP_FAILURE,
        CUSTOM_SETTINGS_PARSE_FAILURE,
        AW_DEVICEID_USES_MODEL,
        DATABASE_MIGRATION,
        DB_PASSWORD_GENERATED,
        SECURE_PREF_DB_UNAVAILABLE,
        SECURE_DB_PROCESS,
        SQLCIPHER_OPEN_FAILURE,
        SQLCIPHER_TRIMMED_PASSWORD,
        SQLCIPHER_RAW_KEY_PASSCODE,
        SQLCIPHER_LOADING_DELAY,
        CERT_DATA_MIGRATE_FAILED,
        DCD_RESULT_MISMATCH_WITH_LEGACY,
        DCD_FAILED_TO_COMPLETE,
        PUZZLE_BOX_MIGRATION,
        WIPE_REASON,
        BIOMETRIC_KEY_CREATION_FAILURE,
        CERTIFICATE_ALREADY_EXISTS,
        SYSTEM_SERVICE_INIT_COMPROMISE,
    }
}
