package com.lanrilor.wha.workingstatus

/**
 * Represents the working status of a user, including its current condition and expiration time.
 * [status] The user's working status condition.
 * [expiration] A numeric value indicating the time at which the working  status expires,
 * expressed in milliseconds since January 1, 1970.
 */
class WorkingStatus(val status: Status, val expiration: Long = 0L)
