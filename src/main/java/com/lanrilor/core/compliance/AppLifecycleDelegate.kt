/*
 * Exposes elapsed time and foreground state that compliance tasks receive.
 */
package com.lanrilor.core.compliance

interface AppLifecycleDelegate {
    val elapsedMillis: Long
    val isAppInForeground: Boolean
}
