/*
 * Sends each log call to every logger currently in LoggerRegistry, at one of five levels, each
 * calling the matching Logger method. A message flagged containsPII reaches only loggers whose
 * allowsPII is true. Unflagged messages reach all of them. With no registered loggers, a call does
 * nothing.
 */
package app.logging

object Log {
    fun error(tag: String, message: String, throwable: Throwable? = null, containsPII: Boolean = false) {
        LoggerRegistry.loggers.forEach { logger ->
            if (!containsPII || containsPII && logger.allowsPII) {
                logger.e(tag, message, throwable);
            }
        }
    }

    /**
     * Uses the same PII filter as error, then delegates to w.
     */
    fun warn(tag: String, message: String, throwable: Throwable? = null, containsPII: Boolean = false) {
        LoggerRegistry.loggers.forEach { logger ->
            if (!containsPII || containsPII && logger.allowsPII) {
                logger.w(tag, message, throwable)
            }
        }
    }

    fun info(tag: String, message: String, throwable: Throwable? = null, containsPII: Boolean = false) {
        LoggerRegistry.loggers.forEach { logger ->
            if (!containsPII || containsPII && logger.allowsPII) {
                logger.i(tag, message, throwable)
            }
        }
    }

    fun debug(tag: String, message: String, throwable: Throwable? = null, containsPII: Boolean = false) {
        LoggerRegistry.loggers.forEach { logger ->
            if (!containsPII || containsPII && logger.allowsPII) {
                logger.d(tag, message, throwable)
            }
        }
    }

    fun verbose(tag: String, message: String, throwable: Throwable? = null, containsPII: Boolean = false) {
        LoggerRegistry.loggers.forEach { logger ->
            if (!containsPII || containsPII && logger.allowsPII) {
                logger.v(tag, message, throwable)
            }
        }
    }
}
