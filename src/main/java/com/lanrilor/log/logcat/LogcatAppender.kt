/*
 * Forwards log calls that pass the filter to Android logcat at the matching priority, with a
 * prefixed tag.
 */
package com.lanrilor.log.logcat

import android.text.TextUtils
import android.util.Log
import com.lanrilor.log.AggregatingLogger
import com.lanrilor.log.MinLevelFilter

/**
 *  Simple Logging Appender which forwards all logs to logcat.
 */
class LogcatAppender(filter: MinLevelFilter) : AggregatingLogger<Any, Any>(filter) {

    override fun log(level: Int, tag: String, msg: String, th: Throwable?) {
        if (!filter.shouldLog(level, tag, msg, th)) {
            return
        }

        // An empty tag logs as "LanriLor"; a tag "Net" logs as "LanriLor_Net".
        val logTag = if (TextUtils.isEmpty(tag)) DEFAULT_TAG else "${DEFAULT_TAG}_$tag"

        // Levels outside VERBOSE to ASSERT match no branch and are dropped silently; ASSERT goes
        // to Log.wtf.
        when (level) {
            Log.VERBOSE -> Log.v(logTag, msg, th)
            Log.DEBUG   -> Log.d(logTag, msg, th)
            Log.INFO    -> Log.i(logTag, msg, th)
            Log.WARN    -> Log.w(logTag, msg, th)
            Log.ERROR   -> Log.e(logTag, msg, th)
            Log.ASSERT  -> Log.wtf(logTag, msg, th)
        }
    }

    /**
     * Always enabled; filtering happens only through the filter check inside log.
     */
    override val isEnabled: Boolean = true

    override val name: String = "Android Logcat Appender"

    companion object {
        const val DEFAULT_TAG = "LanriLor"
    }
}
