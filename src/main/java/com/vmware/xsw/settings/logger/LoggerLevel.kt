package com.vmware.xsw.settings.logger

/**
 * Representation of the Settings library log-levels.
 */
enum class LoggerLevel(val value: Int) {
    /**
     * Info-level deposits information messages that highlight the progress.
     */
    info(0),

    /**
     * Debug-level logging.
     */
    debug(1),

    /**
     * Warning-level logging, which highlights abnormal or unexpected events in the application flow.
     */
    warning(2),

    /**
     * Error-level logging, which highlights every error condition that the software might encounter.
     */
    error(3);

    companion object {
        private val VALUES = values()
        /**
         * Returns null for a value outside 0..3, so callers must handle a missing level.
         */
        fun fromValue(value: Int) = VALUES.find { it.value == value }
    }
}
