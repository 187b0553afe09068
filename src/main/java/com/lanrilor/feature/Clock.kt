/*
 * Gives the current wall-clock time in milliseconds, used for state expiry checks.
 */
package com.lanrilor.feature

object Clock {
    fun now(): Long = System.currentTimeMillis()
}
