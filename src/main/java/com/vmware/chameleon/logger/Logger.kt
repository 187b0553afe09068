package com.vmware.chameleon.logger

import androidx.annotation.Keep

// log and logWithLogger are exposed as static methods; the native methods are called on the instance.
@Keep
object Logger {

    /**
     * Stays null until set is called, and until then logWithLogger drops every message.
     */
    private var logger: CustomLogger? = null

    /**
     * Native entry point, which log passes the raw integer level to unchanged.
     */
    fun log_(level: Int, log: String) = com.vmware.chameleon.ChameleonJni.log(level, log)
    /**
     * Called only on the first registration, so the native side is notified once no matter how
     * often set runs.
     */
    fun logger_set_() = com.vmware.chameleon.ChameleonJni.loggerSet()

    @JvmStatic
    fun log(level: Int, log: String) {
        log_(level, log)
    }

    /**
     * Throws if level matches no LoggerLevel value, for example 4 or -1, because of the non-null
     * assertion.
     */
    @JvmStatic
    fun logWithLogger(level: Int, log: String) {
        logger?.log(LoggerLevel.fromValue(level)!!, log)
    }

    /**
     * Later calls replace the logger without calling logger_set_ again.
     */
    fun set(logger: CustomLogger) {
        if (Logger.logger === null) {
            Logger.logger = logger
            logger_set_()
        } else {
            Logger.logger = logger
        }
    }
}
