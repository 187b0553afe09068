package com.vmware.xsw.settings.logger

import androidx.annotation.Keep

/**
 * Holds the registered log handler and passes log messages to and from the native library.
 */
@Keep
object Logger {
    /**
     * Null until the first call to set; while null, logWithLogger drops every message.
     */
    var logger: LogHandler? = null

    @JvmStatic
    fun set(logger: LogHandler) {
        // The native side is notified only when the first handler is registered.
        val isFirst = Logger.logger == null
        Logger.logger = logger
        if (isFirst) {
            // Later calls only swap the handler, so the native side keeps its first registration.
            logger_set_()
        }
    }

    @JvmStatic
    private fun log_(level: Int, log: String) = SettingsJniLog.log(level, log)
    @JvmStatic
    private fun logger_set_() = SettingsJniLog.loggerSet()

    /**
     * Passes a message to the native logger.
     * @param level: The level/type of log to be output.
     * @param log: The log message.
     */
    @JvmStatic
    fun log(level: Int, log: String) {
        // Goes to the native library, not to the registered handler; the handler sees it only if
        // the native side calls back into logWithLogger.
        log_(level, log)
    }

    /**
     * Forwards a message to the registered log handler, if there is one.
     * @param level: The level/type of log to be output.
     * @param log: The log message.
     */
    @JvmStatic
    fun logWithLogger(level: Int, log: String) {
        // Convert the level value into an enum for easy handling.
        this.logger?.log(LoggerLevel.fromValue(level)!!, log)
    }
}
