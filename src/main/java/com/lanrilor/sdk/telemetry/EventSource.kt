package com.lanrilor.sdk.telemetry

/**
 * Provides constant values that explain the source of each event.
 */
object EventSource {
    const val LAUNCH = "launch"
    const val USER = "user"
    const val SERVICE = "service"
}
