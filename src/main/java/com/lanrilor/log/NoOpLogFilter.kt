package com.lanrilor.log

/**
 * Stub LogFilter that does no filtering and lets every message through
 */
object NoOpLogFilter : LogFilter {
    /**
     * Every message passes regardless of level, tag or throwable.
     */
    override fun shouldLog(level: Int, tag: String, msg: String, th: Throwable?): Boolean {
        return true
    }
}
