package com.vmware.xsw.settings.logger

/**
 * Receives log messages from the settings library.
 */
interface LogHandler {
    /**
     * The callback method which is invoked whenever the library passes a log message to the runtime.
     *
     * @param level: Level (error, debug, etc) for the log message.
     * @param log: Contains the log message.
     */
    fun log(level: LoggerLevel, log: String)
}
