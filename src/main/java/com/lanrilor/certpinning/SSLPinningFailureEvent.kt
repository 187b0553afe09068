/*
 * Groups one pinning-failure host record with its failure-time records.
 */
package com.lanrilor.certpinning

data class SSLPinningFailureEvent(
    val hostRecord: SSLPinningFailureHostRecord,
    val time: List<SSLPinningFailureTimeRecord>
)
