package com.lanrilor.wha.workingstatus

/**
 * Represents a user's current work status.
 *
 * - WORKING: Indicates the user is currently in a working state.
 * - UNKNOWN: The user's working status is not known.
 * - NOT_WORKING: Indicates the user is not currently in a working state.
 */
enum class Status {
    /**
     * UNKNOWN means the status could not be determined; the service never persists it to the
     * cache.
     */
    WORKING, UNKNOWN, NOT_WORKING
}
