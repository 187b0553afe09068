/*
 * Formats log calls as plain text and maps levels to short letters.
 */
package com.lanrilor.log

import android.util.Log

open class PlainTextLogTemplate : LogTemplate<String> {


    override fun formatThrowable(th: Throwable?): String {
        return th?.getStackTraceString() ?: ""
    }

    override fun format(level: Int, tag: String, msg: String, th: Throwable?): String {
        // Joins the numeric level, tag and message with dashes, then a space, a newline and the
        // stack trace; level 6, tag Net, message down and no throwable give "6-Net-down " plus a
        // trailing newline.
        return "${level}-${tag}-${msg} ${"\n"+formatThrowable(th)}"
    }

    override fun levelName(level: Int): String {
        return when(level){
            Log.ASSERT -> {
                "ASSERT"
            }
            Log.DEBUG -> {
                "D"
            }
            Log.INFO -> {
                "I"
            }
            Log.WARN -> {
                "W"
            }
            Log.VERBOSE -> {
                "V"
            }
            Log.ERROR -> {
                "E"
            }
            else -> ""
        }
    }
}
