/*
 * Keeps one logging request's settings in the default shared preferences. The fields are loaded
 * with defaults at construction and changed by callers, and save() then writes only the values
 * that differ from what is stored. isExpired() uses startLoggingTime and duration in seconds to
 * decide whether a timed request has run out. The completion flag is read and written on its own,
 * outside save().
 */
package com.lanrilor.log

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.lanrilor.log.BaseLogRequest.RequestConstants.Companion.ACTION_TIMED

class LogRequest(context: Context) : BaseLogRequest() {
    protected val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    /**
     * With no stored start time this is 0, so isExpired() measures from the epoch and a timed
     * request counts as expired.
     */
    var startLoggingTime: Long = preferences.getLong(KEY_START_LOGGING_TIME, 0)

    // The action itself is held by the base request
    init {
        // Reads default 2 here, the same default save() compares against.
        action = preferences.getInt(KEY_ACTION, ACTION_TIMED)
    }

    var level: Int = preferences.getInt(KEY_LEVEL, 3)
    /**
     * Never read from or written to preferences, so each new instance starts at 60000 whatever was
     * set earlier.
     */
    var timeout: Int = 60000

    /**
     * A missing key reads as true, which is how setRequestCompleted(true) records completion.
     */
    val isRequestCompleted: Boolean
        get() = preferences.getBoolean(KEY_REQUEST_COMPLETED, true)

    var uploadToConsole: Boolean
    var duration: Int

    init {
        this.duration = preferences.getInt(KEY_DURATION, DEFAULT_DURATION)
        this.uploadToConsole = preferences.getBoolean(KEY_UPLOAD_TO_CONSOLE, false)
    }

    /**
     * Equality covers the base fields plus level and duration; timeout, startLoggingTime and
     * uploadToConsole are ignored.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (javaClass != other?.javaClass) {
            return false
        }
        if (!super.equals(other)) return false
        val that = other as LogRequest
        if (level != that.level) {
            return false
        }
        return duration == that.duration
    }

    /**
     * A non-timed action always expires, and a duration of 0 does too. Otherwise elapsed
     * milliseconds are compared with duration in seconds: with duration 240 the limit is 240000
     * ms, so a request started 100 s ago is live and one started 300 s ago is expired.
     */
    fun isExpired(): Boolean {
        if (action != ACTION_TIMED) {
            return true
        }

        return if (duration != 0 && System.currentTimeMillis() - startLoggingTime < duration * 1000) {
            false
        } else {
            true
        }
    }

    /**
     * Uses the same fields as equals(), so equal requests hash alike.
     */
    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + level
        result = 31 * result + duration
        return result
    }

    fun save() {
        val prefsEditor = preferences.edit()
        // Each check reads the stored value with the same default the constructor used, so a field
        // still at its default with no stored key is not written.
        if (startLoggingTime != preferences.getLong(KEY_START_LOGGING_TIME, 0)) {
            prefsEditor.putLong(KEY_START_LOGGING_TIME, startLoggingTime)
        }
        if (action != preferences.getInt(KEY_ACTION, ACTION_TIMED)) {
            prefsEditor.putInt(KEY_ACTION, action)
        }
        if (level != preferences.getInt(KEY_LEVEL, 3)) {
            prefsEditor.putInt(KEY_LEVEL, level)
        }
        if (duration != preferences.getInt(KEY_DURATION, DEFAULT_DURATION)) {
            prefsEditor.putInt(KEY_DURATION, duration)
        }
        if (uploadToConsole != preferences.getBoolean(KEY_UPLOAD_TO_CONSOLE, false)) {
            prefsEditor.putBoolean(KEY_UPLOAD_TO_CONSOLE, uploadToConsole)
        }
        // commit() writes synchronously, unlike the apply() in setRequestCompleted().
        prefsEditor.commit()
    }

    fun setRequestCompleted(requestCompleted: Boolean) {
        val prefsEditor = preferences.edit()
        // Removing the key lets the getter's default of true take over, while false is stored
        // explicitly.
        if (requestCompleted) {
            prefsEditor.remove(KEY_REQUEST_COMPLETED)
        } else {
            prefsEditor.putBoolean(KEY_REQUEST_COMPLETED, requestCompleted)
        }
        prefsEditor.apply()
    }

   companion object {
        private const val KEY_COMPATIBILITY_MODE = "log_compatibility_mode"
        private const val KEY_DURATION = "log_duration"
        private const val KEY_ACTION = "log_action"
        private const val KEY_LEVEL = "log_level"
        @Suppress("unused")
        private const val KEY_TYPE = "log_type"
        private const val KEY_START_LOGGING_TIME = "start_logging_time"
        private const val KEY_REQUEST_COMPLETED = "::log_request_completed"
        private const val KEY_UPLOAD_TO_CONSOLE = "::log_request_upload_to_console"

        /**
         * In seconds, since isExpired() multiplies duration by 1000.
         */
        private const val DEFAULT_DURATION = 240
    }
}
