package com.lanrilor.sdk.certificate

/**
 * Retry state of a pending SCEP certificate fetch.
 */
data class PendingRetryDataModel(
    val retryAttemptsRemaining: Int, val timeRemainingForNextRetryAttempt: Long
)
