package com.lanrilor.log

/**
 * Allows caller to pull log files from logs repository by different criteria
 *
 */
sealed class LogSelection {
    object AllSelection : LogSelection()

    /**
     * Bounds are a time range given as longs.
     */
    class TimeRangeSelection(val from: Long, val to: Long) : LogSelection()

    class PathSelection(val path: String) : LogSelection()

    class NameSelection(val name: String) : LogSelection()
}
