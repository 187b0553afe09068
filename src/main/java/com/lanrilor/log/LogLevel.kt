/*
 * Mirrors the android.util.Log priorities as constants, adds NONE as -1, and maps a level to its
 * name.
 */
package com.lanrilor.log

import android.util.Log

class LogLevel {

    companion object {
        const val VERBOSE: Int = Log.VERBOSE
        const val DEBUG: Int = Log.DEBUG
        const val INFO: Int = Log.INFO
        const val WARN: Int = Log.WARN
        const val ERROR: Int = Log.ERROR
        const val ASSERT: Int = Log.ASSERT
        const val NONE = -1

        /**
         * JvmStatic lets Java callers use LogLevel.levelName directly.
         */
        @JvmStatic
        fun levelName(level: Int): String {
            // Any value outside these seven, such as 0 or 8, returns UNKNOWN.
            return when (level) {
                VERBOSE -> "VERBOSE"
                DEBUG -> "DEBUG"
                INFO -> "INFO"
                WARN -> "WARN"
                ERROR -> "ERROR"
                ASSERT -> "ASSERT"
                NONE -> "NONE"
                else -> "UNKNOWN"
            }
        }
    }

}
