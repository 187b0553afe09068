/*
 * Passes only levels at or above logLevel; the WARN default passes WARN, ERROR and ASSERT.
 */
package com.lanrilor.log

import android.util.Log
import app.annotation.RuntimeMarker

@RuntimeMarker
open class MinLevelFilter(var logLevel: Int = Log.WARN): LogFilter {
    override fun shouldLog(level: Int, tag: String, msg: String, th: Throwable?): Boolean {
        return level >= logLevel
    }
}
