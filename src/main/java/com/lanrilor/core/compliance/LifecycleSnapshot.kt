/*
 * Reads the foreground flag and last-interaction time once, at construction, and returns those
 * fixed values afterwards; later lifecycle changes need a new instance.
 */
package com.lanrilor.core.compliance

import com.lanrilor.util.AppInteractionTracker

/**
 * Snapshot of the application lifecycle state, taken when constructed.
 */
internal class LifecycleSnapshot(applicationLifecycleUtil: AppInteractionTracker) : AppLifecycleDelegate {

    private val inForeground = applicationLifecycleUtil.isInForeground()

    private val timestamp = applicationLifecycleUtil.lastInteractionTimeWRTCurrent

    override val elapsedMillis: Long
        get() = timestamp

    override val isAppInForeground: Boolean
        get() = inForeground
}
