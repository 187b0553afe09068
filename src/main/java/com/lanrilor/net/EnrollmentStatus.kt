/*
 * Turns numeric enrollment status strings into enum constants by ordinal position.
 */
package com.lanrilor.net

import androidx.annotation.Keep

@Keep
enum class EnrollmentStatus {
    /**
     * Declaration order is the numeric mapping, so reordering constants changes what getStatus
     * returns.
     */
    Unknown, // 0
    Discovered, // 1
    Registered, // 2
    EnrollmentInProgress, // 3
    Enrolled, // 4
    EnterpriseWipePending, // 5
    DeviceWipePending, // 6
    Retired, // 7
    UnEnrolled, // 8
    StandaloneCatalog, // 9
    Blacklisted, // 10
    PendingAgent, // 11
    PendingEnrollment, // 12
    UnEnrolledByFeedbackService, // 13
    DeviceNotFound, // 14
    NotAvailable; // 15

    @Keep
    companion object {
        fun getStatus(value: String): EnrollmentStatus {
            return try {
                // "4" gives Enrolled. "abc" fails to parse and "16" or "-1" falls outside
                // values(), and each of those yields Unknown.
                val intValue = value.toInt()
                values()[intValue]
            } catch (e: Exception) {
                Unknown
            }
        }
    }
}
