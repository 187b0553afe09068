package com.lanrilor.revocationcheck

import android.database.Cursor
import android.text.TextUtils
import androidx.annotation.Keep
import com.lanrilor.app.ComponentMarker
import com.lanrilor.storage.database.RevocationStatusTable
import com.lanrilor.util.LanriLorLog
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Certificate revocation check API
 * <p>
 * Internal classes used to store revocation response to the disk or to save to memory after parsing.
 *
 * @see RevocationChecker
 *
 */

/**
 * Object to store internally in memory and persist to disk.
 * Contains all the information required for determining other caller certificate validity and usability.
 */
@ComponentMarker
data class RevocationCheckResponse(
    val certSubject      : String,
    val ttl              : Long,
    val revokedAt        : Long,
    val status           : Int = 2,
    val verified         : Boolean = false,
    val nonceVerified    : Boolean = false,
    val usagePolicy      : CertificateUsagePolicy
) {

    companion object {
        private const val TAG = "RevocationCheckResponse"

        /**
         * Read the revocation response from the data source cursor, convert the fields using
         * types appropriate for in memory object. The cursor is closed afterwards.
         */
        @JvmStatic
        fun fromCursor(cursor: Cursor): RevocationCheckResponse {

            // use closes the cursor even if a column lookup throws, so the caller must not reuse
            // it afterwards.
            return cursor.use {

                val usagePolicyFlag = cursor.getInt(cursor.getColumnIndex(RevocationStatusTable.USAGE_POLICY_ERRORS_COLUMN))
                val usagePolicy = CertificateUsagePolicy.UsagePolicyBuilder().addError(usagePolicyFlag).build()

                // revokedAt is always read back as 0 because no revocation time column is read
                // here.
                RevocationCheckResponse(
                    cursor.getString(cursor.getColumnIndex(RevocationStatusTable.SUBJECT_COLUMN)),
                    cursor.getLong(cursor.getColumnIndex(RevocationStatusTable.NEXT_UPDATE_COLUMN)),
                    0,
                    status = cursor.getInt(cursor.getColumnIndex(RevocationStatusTable.REVOCATION_STATUS_COLUMN)),
                    verified = cursor.getInt(cursor.getColumnIndex(RevocationStatusTable.RESPONSE_VERIFICATION_COLUMN)) == 1,
                    nonceVerified = cursor.getInt(cursor.getColumnIndex(RevocationStatusTable.NONCE_VERIFIED_COLUMN)) == 1,
                    usagePolicy = usagePolicy
                )
            }
        }

        /**
         * Create a new calendar, set it to the given timestamp and format the calendar as a GMT date string.
         * @param timestamp - Milliseconds since epoch
         * @return Formatted date string or empty string if timestamp is invalid
         */
        private fun formatDate(timestamp: Long?): String {
            // Zero and null both mean the time is unset and map to an empty string, mirroring
            // parseTimestamp.
            return if (timestamp == null || timestamp == 0L) {
                ""
            } else {
                val calendar: Calendar = Calendar.getInstance()
                calendar.setTimeInMillis(timestamp)
                synchronized(Envelope.DATE_FORMAT) { Envelope.DATE_FORMAT.format(calendar.getTime()) }
            }
        }

        /**
         * Parse the timestamp date string, and use it to retrieve time in milliseconds
         * for this date passed.
         */
        private fun parseTimestamp(date: String?): Long {
            // Empty input and unparsable input both give 0, the same unset value formatDate writes
            // as "".
            return if (TextUtils.isEmpty(date))
                0
            else
                try {
                    val calendar = Calendar.getInstance()
                    val parsedDate = synchronized(Envelope.DATE_FORMAT) { Envelope.DATE_FORMAT.parse(date) }
                    calendar.setTime(parsedDate)
                    calendar.timeInMillis
                } catch (e: ParseException) {
                    LanriLorLog.warn(TAG, "Invalid date string", e)
                    0L
                }
        }

        /**
         * Return the validUntil date for the response.
         * If TTL is configured, overrides it with that configuration.
         * If not set, and neither nextUpdate field is present in the response, set it for
         * seven days into the future.
         */
        fun computeValidUntil(ttl: String?, configuredTTL: Int): Long {
            val calendar = Calendar.getInstance()

            // A positive configured TTL wins over the response's own date, counted in days from
            // now.
            if (configuredTTL > 0) {
                calendar.add(Calendar.DAY_OF_MONTH, configuredTTL)
            } else {

                calendar.add(Calendar.DAY_OF_MONTH, 7)
                if (ttl != null) {
                    (if (ttl.isEmpty()) null else parseTimestamp(ttl))?.also {
                        return it
                    }
                }
            }

            return calendar.timeInMillis

        }
    }

    /**
     * A missing usage policy becomes one with no error bits, which allows usage.
     */
    constructor(envelope: Envelope, usagePolicy: CertificateUsagePolicy?, ttl: Int): this(
        envelope.certSubject,
        computeValidUntil(envelope.validUntil, ttl),
        parseTimestamp(envelope.revokedAt),
        envelope.status,
        envelope.verified,
        envelope.nonceVerified,
        usagePolicy ?: CertificateUsagePolicy.UsagePolicyBuilder().build()
    )

    /**
     * Convert RevocationCheckResponse object, in memory representation to the persistency type of Envelope.
     */
    fun toEnvelope(): Envelope = Envelope(certSubject).apply {
        // Times round-trip through a seconds-precision string, so milliseconds are lost when
        // persisted.
        revokedAt = formatDate(this@RevocationCheckResponse.revokedAt)
        validUntil = formatDate(this@RevocationCheckResponse.ttl)
        status = this@RevocationCheckResponse.status
        verified = this@RevocationCheckResponse.verified
        nonceVerified = this@RevocationCheckResponse.nonceVerified
    }

    /**
     * Revocation checker response mapping.
     * To be used when reading from or writing to disk, to be converted into in memory instance for
     * all usage.
     */
    @ComponentMarker
    @Keep
    open class Envelope(val certSubject: String) {

        var createdAt: String? = null
            set(value) {
                LanriLorLog.debug(TAG, "Created revocation response")
                field = value
            }

        var revokedAt: String? = null

        var validUntil: String? = null

        var status: Int = 2

        var verified: Boolean = false

        var nonceVerified: Boolean = false

        companion object {
            private const val TAG = "Envelope"

            /**
             * Shared SimpleDateFormat instance, which is not thread-safe; every format or parse
             * call synchronizes on it. GMT keeps stored strings independent of the device time
             * zone.
             */
            val DATE_FORMAT = SimpleDateFormat("MMM dd HH:mm:ss yyyy", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("GMT")
            }

        }
    }

}
