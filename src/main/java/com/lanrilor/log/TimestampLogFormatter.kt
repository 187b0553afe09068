/*
 * Builds a pipe-separated log line from the timestamp, the thread name and id, the level name, the
 * tag or a fixed fallback, the message and any throwable text.
 */
package com.lanrilor.log

import android.text.TextUtils
import app.annotation.RuntimeMarker
import java.text.SimpleDateFormat
import java.util.Locale

@RuntimeMarker
open class TimestampLogFormatter : PlainTextLogTemplate() {
    private val dateFormat = SimpleDateFormat("MM-dd-yyyy HH:mm:ss.SSS", Locale.US)

    override fun format(level: Int, tag: String, msg: String, th: Throwable?): String {
        // SimpleDateFormat is not thread-safe, so the shared instance is locked while formatting.
        // Without a throwable the line ends in '|', and with one the throwable text follows '||'.
        return (synchronized(dateFormat) { dateFormat.format(System.currentTimeMillis()) }
            .toString() + '|' +
                Thread.currentThread().name + " - " + Thread.currentThread().id
                + '|' + levelName(level) + '|'
                + (if (TextUtils.isEmpty(tag)) DEFAULT_TAG else tag) + '|' + msg
                + '|' + if (th == null) "" else "|" + formatThrowable(th))
    }

   companion object {
        private const val DEFAULT_TAG: String = "LanriLor"
    }
}
