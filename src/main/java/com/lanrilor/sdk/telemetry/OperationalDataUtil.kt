package com.lanrilor.sdk.telemetry

import android.content.Context
import android.preference.PreferenceManager
import com.lanrilor.core.BuildInfo
import com.lanrilor.util.LanriLorLog

/**
 * Provides information used for operational data reporting.
 */
object OperationalDataUtil {

    const val TAG = "OperationalDataUtil"

    const val PREF_REPORTING_TIMESTAMP = "opDataHubReportingTimeStamp"

    const val REPORTING_INTERVAL_MS = 4 * 60 * 60 * 1000
    const val APPLICATION_DELEGATE_CLASS = "com.lanrilor.app.AWSDKApplicationDelegate"

    /**
     * Determines if the app has integrated the framework.
     *
     * @return `true` if the framework application class is present, `false` otherwise.
     */
    val isFrameworkIntegrated: Boolean
        get() {
            var frameworkIntegrated = false

            try {
                Class.forName(APPLICATION_DELEGATE_CLASS)
                frameworkIntegrated = true
                LanriLorLog.i(TAG, "Framework application class found. Framework is integrated")
            } catch (e: ClassNotFoundException) {
                LanriLorLog.w(TAG, "Framework application class is missing. Framework is not integrated")
            }

            return frameworkIntegrated
        }

    /**
     * Obtains the version number of the Client SDK.
     *
     * This method reads the version name from the [BuildInfo].
     *
     * @return The Client SDK version name, or an empty string if it cannot be read.
     */
    private fun readVersionName(): String {
        var version = ""

        try {
            version = BuildInfo::class.java.getField("VERSION_NAME").get(null) as String
        } catch (e: NoSuchFieldException) {
            LanriLorLog.w(TAG, "Failed to read version name from BuildInfo")
        }

        return version
    }

    /**
     * Returns the Client SDK version.
     */
    fun getVersionName(): String {
        return readVersionName().replace("-SNAPSHOT", "")
    }

    /**
     * Determines if the reporting interval has elapsed since the latest attempt.
     *
     * @param context Context information to determine if interval has elapsed.
     *
     * @return `true` if reporting interval has elapsed, and `false` otherwise.
     */
    fun isReportingIntervalElapsed(context: Context): Boolean {
        val lastReportedTimeStamp = PreferenceManager.getDefaultSharedPreferences(context).getLong(PREF_REPORTING_TIMESTAMP, 0)
        if (lastReportedTimeStamp + REPORTING_INTERVAL_MS < System.currentTimeMillis()) {
            LanriLorLog.i(TAG, "Client SDK to Hub reporting interval reached.")
            return true
        } else {
            LanriLorLog.i(TAG, "Client SDK to Hub reporting interval not reached.")
        }

        return false
    }
}
