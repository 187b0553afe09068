/*
 * Keeps SCEP enrollment settings and the state of pending enrollments in one table, reached
 * through a content provider whose authority is built from the app's package name. The insert
 * method writes one row per identifier, and the readers turn that row back into an
 * SCEPEnrollmentDataModel or SCEPPendingInfo. The pending methods form a retry cycle:
 * updatePendingInfo raises the attempt count and stamps the time, the attempt and retry checks
 * read those values, and clearPendingInfo resets them. The attempt limit and retry interval sit in
 * the companion object and apply to every instance.
 */
package com.lanrilor.storage

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import android.text.TextUtils
import com.lanrilor.app.ComponentMarker
import com.lanrilor.sdk.certificate.scep.SCEPEnrollmentDataModel
import com.lanrilor.sdk.certificate.scep.SCEPPendingInfo
import com.lanrilor.sdk.context.SDKContext

/**
 * Wraps one provider table; every method is a single query, update, insert or delete keyed by the
 * identifier column, except updatePendingInfo, which queries and then updates.
 */
@ComponentMarker
class ScepEnrollmentInfoStore(sdkContext: SDKContext) {
    private val tableUri: Uri
    private val contentResolver: ContentResolver

    init {
        val authority = sdkContext.getContext().packageName + ".securepreferences"
        tableUri = Uri.parse("content://$authority").buildUpon().appendPath(TABLE_NAME).build()
        contentResolver = sdkContext.getContext().contentResolver
    }

    /**
     * Resets the pending state but keeps the enrollment settings. The timestamp of 0 makes
     * getMillisUntilRetry return 5000 minus the current time, which is negative, so isRetryDue
     * then reports true. The empty private key also drops the row from getPendingIdentifiers and
     * makes hasPrivateKey false.
     */
    fun clearPendingInfo(identifier: String): Boolean {
        val contentValues = ContentValues()
        contentValues.put(COLUMN_NAME_PENDING_ATTEMPT_COUNT, 0)
        contentValues.put(COLUMN_NAME_PENDING_LAST_ATTEMPT_TIMESTAMP, 0)
        contentValues.put(COLUMN_NAME_CERT_CHAIN, "")
        contentValues.put(COLUMN_NAME_PRIVATE_KEY, "")
        val updated = contentResolver.update(tableUri, contentValues, "$COLUMN_NAME_IDENTIFIER = ?", arrayOf(identifier))
        return updated > 0
    }

    /**
     * Returns true only if the provider reports at least one deleted row, so removing an unknown
     * identifier gives false.
     */
    fun removeEnrollment(identifier: String): Boolean {
        val deleted = contentResolver.delete(tableUri, "$COLUMN_NAME_IDENTIFIER = ?", arrayOf(identifier))
        return deleted > 0
    }

    /**
     * Subtracts the stored attempt count from the shared maxAttempts; with maxAttempts 10 and a
     * count of 3 this returns 7. An unknown identifier or a null cursor yields 0, so
     * isAttemptLimitReached treats it as exhausted.
     */
    fun getRemainingAttempts(identifier: String): Int {
        val cursor = contentResolver.query(
            tableUri,
            arrayOf(COLUMN_NAME_PENDING_ATTEMPT_COUNT),
            "$COLUMN_NAME_IDENTIFIER = ?",
            arrayOf(identifier),
            null
        )
        return cursor?.use {
            if (it.moveToNext()) {
                maxAttempts - it.getInt(it.getColumnIndex(COLUMN_NAME_PENDING_ATTEMPT_COUNT))
            } else {
                0
            }
        } ?: 0
    }

    /**
     * Adds retryIntervalSeconds, converted to milliseconds, to the last attempt time and subtracts
     * the current time. With a timestamp T and an interval of 5 the result is T + 5000 - now. The
     * result is negative once the wait has passed, and it is 0 when no row matches.
     */
    fun getMillisUntilRetry(identifier: String): Long {
        val cursor = contentResolver.query(
            tableUri,
            arrayOf(COLUMN_NAME_PENDING_LAST_ATTEMPT_TIMESTAMP),
            "$COLUMN_NAME_IDENTIFIER = ?",
            arrayOf(identifier),
            null
        )
        return cursor?.use {
            if (it.moveToNext()) {
                val nextAttemptMs = it.getLong(it.getColumnIndex(COLUMN_NAME_PENDING_LAST_ATTEMPT_TIMESTAMP)) +
                        retryIntervalSeconds * 1000
                nextAttemptMs - System.currentTimeMillis()
            } else {
                0L
            }
        } ?: 0L
    }

    /**
     * The URL, challenge and subject name go to the Builder constructor and the rest go through
     * setters. Stored key size and type are always present here because the table defaults fill
     * them when insert omits them.
     */
    fun getEnrollmentInfo(identifier: String): SCEPEnrollmentDataModel? {
        val cursor = contentResolver.query(
            tableUri,
            arrayOf(
                COLUMN_NAME_ENROLLMENT_URL,
                COLUMN_NAME_CHALLENGE,
                COLUMN_NAME_SUBJECT_NAME,
                COLUMN_NAME_ALTERNATIVE_NAME,
                COLUMN_NAME_KEYUSAGE_FLAGS,
                COLUMN_NAME_KEY_SIZE,
                COLUMN_NAME_KEY_TYPE
            ),
            "$COLUMN_NAME_IDENTIFIER = ?",
            arrayOf(identifier),
            null
        )
        return cursor?.use {
            if (it.moveToNext()) {
                SCEPEnrollmentDataModel.Builder(
                    it.getString(it.getColumnIndex(COLUMN_NAME_ENROLLMENT_URL)),
                    it.getString(it.getColumnIndex(COLUMN_NAME_CHALLENGE)),
                    it.getString(it.getColumnIndex(COLUMN_NAME_SUBJECT_NAME))
                )
                    .setSubjectAlternativeName(it.getString(it.getColumnIndex(COLUMN_NAME_ALTERNATIVE_NAME)))
                    .setKeySize(it.getInt(it.getColumnIndex(COLUMN_NAME_KEY_SIZE)))
                    .setKeyType(it.getString(it.getColumnIndex(COLUMN_NAME_KEY_TYPE)))
                    .setKeyUsageFlags(it.getInt(it.getColumnIndex(COLUMN_NAME_KEYUSAGE_FLAGS)))
                    .build()
            } else null
        }
    }

    /**
     * Rebuilds the chain by splitting on SEPARATOR, reversing the join in updatePendingInfo. A
     * null chain column returns null from the whole use block. After clearPendingInfo the column
     * holds an empty string, which splits into a list with one empty element rather than null.
     */
    fun getPendingInfo(identifier: String): SCEPPendingInfo? {
        val cursor = contentResolver.query(
            tableUri,
            arrayOf(COLUMN_NAME_CERT_CHAIN, COLUMN_NAME_PRIVATE_KEY),
            "$COLUMN_NAME_IDENTIFIER = ?",
            arrayOf(identifier),
            null
        )
        return cursor?.use {
            if (it.moveToNext()) {
                val chain = it.getString(it.getColumnIndex(COLUMN_NAME_CERT_CHAIN))?.split(SEPARATOR) ?: return@use null
                val privateKey = it.getString(it.getColumnIndex(COLUMN_NAME_PRIVATE_KEY))
                SCEPPendingInfo(chain, privateKey)
            } else null
        }
    }

    /**
     * Collects only rows whose private key is non-empty, meaning rows that updatePendingInfo has
     * filled and clearPendingInfo has not reset since.
     */
    fun getPendingIdentifiers(): List<String> {
        val cursor = contentResolver.query(
            tableUri,
            arrayOf(COLUMN_NAME_IDENTIFIER, COLUMN_NAME_PRIVATE_KEY),
            null, null, null
        )
        val identifiers = mutableListOf<String>()
        cursor?.use {
            while (it.moveToNext()) {
                if (!TextUtils.isEmpty(it.getString(it.getColumnIndex(COLUMN_NAME_PRIVATE_KEY)))) {
                    identifiers.add(it.getString(it.getColumnIndex(COLUMN_NAME_IDENTIFIER)))
                }
            }
        }
        return identifiers
    }

    /**
     * A zero result counts as due, so an identifier with no row is also reported as due.
     */
    fun isRetryDue(identifier: String): Boolean = getMillisUntilRetry(identifier) <= 0L

    /**
     * Insert SCEP enrollment configuration.
     *
     * @param storeToKeyStore Whether the certificate should be stored in the KeyStore (defaults to true).
     */
    fun insertSCEPEnrollmentInfo(
        identifier: String,
        scepEnrollmentDataModel: SCEPEnrollmentDataModel,
        storeToKeyStore: Boolean = true
    ): Boolean {
        // Columns left out of these values take their table defaults: key size 2048, key type RSA
        // and, on the current schema, store-to-keystore 1. The pending columns stay null.
        val values = ContentValues().apply {
            put(COLUMN_NAME_IDENTIFIER, identifier)
            put(COLUMN_NAME_ENROLLMENT_URL, scepEnrollmentDataModel.enrollmentUrl)
            put(COLUMN_NAME_CHALLENGE, scepEnrollmentDataModel.challenge)
            put(COLUMN_NAME_SUBJECT_NAME, scepEnrollmentDataModel.subjectName)
            put(COLUMN_NAME_ALTERNATIVE_NAME, scepEnrollmentDataModel.subjectAlternativeName)
            put(COLUMN_NAME_KEYUSAGE_FLAGS, scepEnrollmentDataModel.keyUsageFlags)
            // A key size of zero or less is left out so the table default applies instead of a
            // meaningless size.
            if (scepEnrollmentDataModel.keySize > 0) put(COLUMN_NAME_KEY_SIZE, scepEnrollmentDataModel.keySize)
            if (!TextUtils.isEmpty(scepEnrollmentDataModel.keyType)) put(COLUMN_NAME_KEY_TYPE, scepEnrollmentDataModel.keyType)
            // Only the false case is written, since the column default of 1 already covers true.
            if (!storeToKeyStore) put(COLUMN_NAME_STORE_TO_KEYSTORE, 0)
        }
        // The UNIQUE ... ON CONFLICT REPLACE clause means inserting an existing identifier
        // replaces the whole row. The old pending attempt count, timestamp, chain and key are
        // lost, and the row gets a new _id.
        val uri = contentResolver.insert(tableUri, values)
        // Success needs a returned URI whose last segment parses to a positive row id.
        return uri != null && ContentUris.parseId(uri) > 0
    }

    /**
     * Reached when the stored count equals or exceeds maxAttempts, for example a count of 10 with
     * the default limit of 10. An identifier with no row also counts as reached.
     */
    fun isAttemptLimitReached(identifier: String): Boolean = getRemainingAttempts(identifier) <= 0

    /**
     * Stops at the first row with a non-empty private key, so the answer does not depend on how
     * many rows follow it.
     */
    fun hasAnyPrivateKey(): Boolean {
        val cursor = contentResolver.query(
            tableUri,
            arrayOf(COLUMN_NAME_PRIVATE_KEY),
            null, null, null
        )
        return cursor?.use {
            while (it.moveToNext()) {
                if (!TextUtils.isEmpty(it.getString(it.getColumnIndex(COLUMN_NAME_PRIVATE_KEY)))) {
                    return@use true
                }
            }
            false
        } ?: false
    }

    fun hasPrivateKey(identifier: String): Boolean {
        val cursor = contentResolver.query(
            tableUri,
            arrayOf(COLUMN_NAME_PRIVATE_KEY),
            "$COLUMN_NAME_IDENTIFIER = ?",
            arrayOf(identifier),
            null
        )
        return cursor?.use {
            if (it.moveToNext()) {
                !TextUtils.isEmpty(it.getString(it.getColumnIndex(COLUMN_NAME_PRIVATE_KEY)))
            } else false
        } ?: false
    }

    /**
     * Only a stored value of exactly 1 counts as true; 0, a missing row or a null cursor give
     * false.
     */
    fun isStoredInKeystore(identifier: String): Boolean {
        val cursor = contentResolver.query(
            tableUri,
            arrayOf(COLUMN_NAME_STORE_TO_KEYSTORE),
            "$COLUMN_NAME_IDENTIFIER = ?",
            arrayOf(identifier),
            null
        )
        return cursor?.use {
            if (it.moveToNext()) {
                val value = it.getInt(it.getColumnIndex(COLUMN_NAME_STORE_TO_KEYSTORE))
                value == 1
            } else false
        } ?: false
    }

    /**
     * Nothing is written unless a row for the identifier already exists, so pending info can only
     * be attached to an enrollment inserted earlier. The new count is the value read plus one, and
     * it is stamped with the current time, which restarts the retry wait.
     */
    fun updatePendingInfo(identifier: String, pendingInfo: SCEPPendingInfo): Boolean {
        val cursor = contentResolver.query(
            tableUri,
            arrayOf(COLUMN_NAME_PENDING_ATTEMPT_COUNT),
            "$COLUMN_NAME_IDENTIFIER = ?",
            arrayOf(identifier),
            null
        )
        var updated = 0
        cursor?.use {
            // The identifier column is unique, so this loop runs at most once, and updated holds
            // the count from that single update.
            while (it.moveToNext()) {
                val attempts = it.getInt(it.getColumnIndex(COLUMN_NAME_PENDING_ATTEMPT_COUNT)) + 1
                val values = ContentValues().apply {
                    put(COLUMN_NAME_PENDING_ATTEMPT_COUNT, attempts)
                    put(COLUMN_NAME_PENDING_LAST_ATTEMPT_TIMESTAMP, System.currentTimeMillis())
                    // The chain is stored as one string joined with SEPARATOR, so getPendingInfo
                    // can split it back into a list.
                    put(COLUMN_NAME_CERT_CHAIN, pendingInfo.certificateChain.joinToString(SEPARATOR))
                    put(COLUMN_NAME_PRIVATE_KEY, pendingInfo.privateKey)
                }
                updated = contentResolver.update(
                    tableUri, values, "$COLUMN_NAME_IDENTIFIER = ?", arrayOf(identifier)
                )
            }
        }
        return updated > 0
    }

    companion object {
        const val TABLE_NAME = "scepEnrollmentInfoTable"
        private const val COLUMN_NAME_ID = "_id"
        private const val COLUMN_NAME_IDENTIFIER = "identifier"
        private const val COLUMN_NAME_ENROLLMENT_URL = "scep_enrollment_url"
        private const val COLUMN_NAME_CHALLENGE = "scep_challenge"
        private const val COLUMN_NAME_SUBJECT_NAME = "scep_subject_name"
        private const val COLUMN_NAME_ALTERNATIVE_NAME = "scep_alternative_name"
        private const val COLUMN_NAME_KEYUSAGE_FLAGS = "scep_keyusage_flags"
        private const val COLUMN_NAME_KEY_SIZE = "scep_key_size"
        private const val COLUMN_NAME_KEY_TYPE = "scep_key_type"
        private const val COLUMN_NAME_PENDING_ATTEMPT_COUNT = "scep_pending_attempt_count"
        private const val COLUMN_NAME_PENDING_LAST_ATTEMPT_TIMESTAMP = "scep_pending_last_attempt_timestamp"
        private const val COLUMN_NAME_CERT_CHAIN = "scep_cert_chain"
        private const val COLUMN_NAME_PRIVATE_KEY = "scep_private_key"
        private const val COLUMN_NAME_STORE_TO_KEYSTORE = "scep_store_to_keystore"

        /**
         * Matches legacyCreateTableSql except for the added store-to-keystore column, which
         * defaults to 1.
         */
        @JvmField
        val createTableSql = """create table $TABLE_NAME(
                        $COLUMN_NAME_ID INTEGER PRIMARY KEY AUTOINCREMENT, 
                        $COLUMN_NAME_IDENTIFIER TEXT NOT NULL, 
                        $COLUMN_NAME_ENROLLMENT_URL TEXT NOT NULL, 
                        $COLUMN_NAME_CHALLENGE TEXT NOT NULL, 
                        $COLUMN_NAME_SUBJECT_NAME TEXT NOT NULL, 
                        $COLUMN_NAME_ALTERNATIVE_NAME TEXT NOT NULL, 
                        $COLUMN_NAME_KEYUSAGE_FLAGS INTEGER DEFAULT 0, 
                        $COLUMN_NAME_KEY_SIZE INTEGER DEFAULT 2048, 
                        $COLUMN_NAME_KEY_TYPE TEXT NOT NULL DEFAULT 'RSA', 
                        $COLUMN_NAME_PENDING_ATTEMPT_COUNT INTEGER, 
                        $COLUMN_NAME_PENDING_LAST_ATTEMPT_TIMESTAMP INTEGER, 
                        $COLUMN_NAME_CERT_CHAIN TEXT, 
                        $COLUMN_NAME_PRIVATE_KEY TEXT, 
                        $COLUMN_NAME_STORE_TO_KEYSTORE INTEGER DEFAULT 1, 
                        UNIQUE($COLUMN_NAME_IDENTIFIER) ON CONFLICT REPLACE);"""

        /**
         * Tables created from this statement lack the store-to-keystore column until
         * upgradeStatements are applied to them.
         */
        @JvmField
        val legacyCreateTableSql = """create table $TABLE_NAME(
                        $COLUMN_NAME_ID INTEGER PRIMARY KEY AUTOINCREMENT, 
                        $COLUMN_NAME_IDENTIFIER TEXT NOT NULL, 
                        $COLUMN_NAME_ENROLLMENT_URL TEXT NOT NULL, 
                        $COLUMN_NAME_CHALLENGE TEXT NOT NULL, 
                        $COLUMN_NAME_SUBJECT_NAME TEXT NOT NULL, 
                        $COLUMN_NAME_ALTERNATIVE_NAME TEXT NOT NULL, 
                        $COLUMN_NAME_KEYUSAGE_FLAGS INTEGER DEFAULT 0, 
                        $COLUMN_NAME_KEY_SIZE INTEGER DEFAULT 2048, 
                        $COLUMN_NAME_KEY_TYPE TEXT NOT NULL DEFAULT 'RSA', 
                        $COLUMN_NAME_PENDING_ATTEMPT_COUNT INTEGER, 
                        $COLUMN_NAME_PENDING_LAST_ATTEMPT_TIMESTAMP INTEGER, 
                        $COLUMN_NAME_CERT_CHAIN TEXT, 
                        $COLUMN_NAME_PRIVATE_KEY TEXT, 
                        UNIQUE($COLUMN_NAME_IDENTIFIER) ON CONFLICT REPLACE);"""

        /** SQL statements to upgrade an existing table */
        @JvmField
        val upgradeStatements = arrayOf(
            "ALTER TABLE $TABLE_NAME ADD COLUMN $COLUMN_NAME_STORE_TO_KEYSTORE INTEGER DEFAULT 1;"
        )

        /**
         * Joins and splits certificate-chain entries, so an entry containing this character would
         * split into extra elements on read.
         */
        const val SEPARATOR = "@"

        /**
         * A mutable value in the companion object, so changing it changes the limit used by every
         * instance's getRemainingAttempts.
         */
        @JvmStatic
        var maxAttempts: Int = 10

        /**
         * Measured in seconds and multiplied by 1000 in getMillisUntilRetry; like maxAttempts, it
         * is shared by all instances.
         */
        @JvmStatic
        var retryIntervalSeconds: Long = 5
    }
}
