package com.lanrilor.core.compliance

import java.util.concurrent.TimeUnit

/**
 * Represents the interface which manages the apps resources, currently is tightly coupled to the compliance library
 * to perform compliance manager actions.
 *
 */
interface ComplianceAppDelegate {
    /**
     * Takes a duration plus its unit, so callers are not tied to milliseconds.
     */
    fun setTimeout(timeout: Long, timeoutUnit: TimeUnit)
    fun cancel()
}
