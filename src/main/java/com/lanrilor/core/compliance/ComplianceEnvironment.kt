package com.lanrilor.core.compliance

/**
 * Supplies elapsed time and foreground state so tasks do not query them directly.
 */
internal interface ComplianceEnvironment {
    val elapsedMillis: Long
    fun isAppInForeground(): Boolean
}
