package com.vmware.xsw.settings.logger

/**
 * Registers a log handler that receives the log messages of the settings library.
 *
 * @param logger
 * Log handler for capturing library logging messages
 *
 */
fun setLogHandler(logger: LogHandler) {
    // Only the first registration notifies the native side; later calls replace the handler in
    // place.
    Logger.set(logger)
}


/**
 * Passes [log] with the given [level] to the native logger.
 *
 * @param level
 * @param log
 *
 */
fun logMessage(level: LoggerLevel, log: String) {
    // Sends the enum's numeric value, info 0 through error 3, which is the range
    // LoggerLevel.fromValue accepts back.
    Logger.log(level.value, log)
}
