/*
 * Decides for each log call whether it should be recorded.
 */
package com.lanrilor.log

interface LogFilter {
    fun shouldLog(level: Int, tag: String, msg: String, th: Throwable?): Boolean
}
