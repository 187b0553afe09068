package com.lanrilor.util

import com.lanrilor.log.LogTarget
import com.lanrilor.log.MinLevelFilter
import com.lanrilor.log.eventreporting.EventSeverity
import com.lanrilor.log.eventreporting.LogEvent
import com.lanrilor.log.logcat.LogcatAppender
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/**
 * .A helper class for generating log
 */
object LanriLorLog {
    /**
     * Starts at DEBUG, so VERBOSE calls are filtered by the logcat appender until setLogLevel
     * lowers the threshold.
     */
    private val levelController = MinLevelFilter(android.util.Log.DEBUG)
    private var auditLogger: AuditLogger? = null

    /**
     * Backed by a ConcurrentHashMap, so appenders can be added while dispatch iterates without a
     * ConcurrentModificationException; adding the same appender twice keeps one entry.
     */
    private val appenders: MutableSet<LogTarget> = Collections.newSetFromMap(ConcurrentHashMap())

    private const val AUDIT_TAG = "LanriLorAudit"

    private const val SEPARATOR = "-----"

    init {
        // The logcat appender is registered once when the object is first used and shares
        // levelController, so setLogLevel changes what it emits.
        appenders.add(LogcatAppender(levelController))
    }

    /** Logger methods  */
    @Deprecated("use {@link #i(String, String)}")
    @JvmStatic
    fun info(inMsg: String) {
        info("", inMsg)
    }

    @Deprecated("use {@link #i(String, String, Throwable)}")
    @JvmStatic
    fun info(inMsg: String, tr: Throwable?) {
        info("", inMsg, tr)
    }

    /**
     * Logs an information with a format string. It logs with the class name.
     *
     * @param tag    the subtag to log with
     * @param format the format string.
     * @param arg1   the first argument referred by the format specifiers in the format string.
     */
    @JvmStatic
    @JvmOverloads
    fun info(tag: String, format: String, arg1: Any?, arg2: Any? = null) {
        logFormatted(tag, android.util.Log.INFO, format, arg1, arg2)
    }

    /**
     * Log an information message string.
     *
     * @param tag   the subTag to log
     * @param inMsg the message to log.
     * @param tr    an exception to log
     */
    @JvmStatic
    @JvmOverloads
    fun info(
        tag: String,
        inMsg: String,
        tr: Throwable? = null
    ) {
        log(tag, android.util.Log.INFO, inMsg, tr)
    }

    /**
     * Logs an information message built from a format string.
     *
     * @param format the format string
     * @param args   the arguments of the format string
     */
    @JvmStatic
    fun info(tag: String, format: String, vararg args: Any?) {
        logFormatted(tag, android.util.Log.INFO, format, *args)
    }

    @Deprecated("use {@link #v(String, String)}")
    @JvmStatic
    fun verbose(inMsg: String) {
        verbose("", inMsg)
    }

    /**
     * The message and throwable are discarded; callers get no output at any level.
     */
    @Deprecated("use {@link #v(String, String, Throwable)}")
    @JvmStatic
    fun verbose(inMsg: String, tr: Throwable?) {
        // Does nothing.
    }

    /**
     * .Logs a verbose message with a format string. It logs with the class name.
     *
     * @param tag    the tag to log with
     * @param format the format string.
     * @param arg1   the first argument referred by the format specifiers in the format string.
     */
    @JvmStatic
    @JvmOverloads
    fun verbose(tag: String, format: String, arg1: Any?, arg2: Any? = null) {
        logFormatted(tag, android.util.Log.VERBOSE, format, arg1, arg2)
    }

    @JvmStatic
    @JvmOverloads
    fun verbose(tag: String, inMsg: String, tr: Throwable? = null) {
        log(tag, android.util.Log.VERBOSE, inMsg, tr)
    }

    /**
     * Logs a verbose message built from a format string.
     *
     * @param format the format string
     * @param args   the arguments of the format string
     */
    @JvmStatic
    fun verbose(tag: String, format: String, vararg args: Any?) {
        logFormatted(tag, android.util.Log.VERBOSE, format, *args)
    }

    @Deprecated("use {@link #d(String, String)}")
    @JvmStatic
    fun warn(inMsg: String) {
        log("", android.util.Log.WARN, inMsg, null)
    }

    @Deprecated("use {@link #w(String, String)}")
    @JvmStatic
    fun warn(inMsg: String, tr: Throwable?) {
        warn("", inMsg, tr)
    }

    /**
     * .Logs a warning with a format string. It logs with the class name.
     *
     * @param tag    the subTag to log with
     * @param format the format string.
     * @param arg1   the first argument referred by the format specifiers in the format string.
     */
    @JvmStatic
    @JvmOverloads
    fun warn(tag: String, format: String, arg1: Any?, arg2: Any? = null) {
        logFormatted(tag, android.util.Log.WARN, format, arg1, arg2)
    }

    /**
     * .Logs an exception message
     *
     * @param subTag the subTag to log
     * @param inMsg  the message to log.
     * @param tr     an exception to log
     */
    @JvmStatic
    @JvmOverloads
    fun warn(subTag: String, inMsg: String, tr: Throwable? = null) {
        log(subTag, android.util.Log.WARN, inMsg, tr)
    }

    /**
     * Logs a warning built from a format string.
     *
     * @param format The format string
     * @param args   the arguments of the format string
     */
    @JvmStatic
    fun warn(tag: String, format: String, vararg args: Any?) {
        logFormatted(tag, android.util.Log.WARN, format, *args)
    }

    @Deprecated("use {@link #d(String, String)}")
    @JvmStatic
    fun debug(inMsg: String) {
        log("", android.util.Log.DEBUG, inMsg, null)
    }

    /**
     * The message and throwable are discarded; callers get no output at any level.
     */
    @Deprecated("use {@link #d(String, String, Throwable)}")
    @JvmStatic
    fun debug(inMsg: String, tr: Throwable?) {
        // Does nothing.
    }

    /**
     * .Logs an debug message with a format string. It logs with the class name.
     *
     * @param tag the subTag to log with
     * @param format the format string.
     * @param arg1 the first argument referred by the format specifiers in the format string.
     */
    @JvmStatic
    @JvmOverloads
    fun debug(tag: String, format: String, arg1: Any?, arg2: Any? = null) {
        logFormatted(tag, android.util.Log.DEBUG, format, arg1, arg2)
    }

    @JvmStatic
    @JvmOverloads
    fun debug(tag: String, inMsg: String, tr: Throwable? = null) {
        log(tag, android.util.Log.DEBUG, inMsg, tr)
    }

    @JvmStatic
    fun debug(tag: String, format: String, vararg args: Any?) {
        logFormatted(tag, android.util.Log.DEBUG, format, *args)
    }

    @Deprecated("use {@link #e(String, String)}")
    @JvmStatic
    fun error(inMsg: String) {
        error("", inMsg)
    }

    @Deprecated("use {@link #e(String, String, Throwable)}")
    @JvmStatic
    fun error(inMsg: String, tr: Throwable?) {
        error("", inMsg, tr)
    }

    /**
     * .Logs an error with a format string. It logs with the class name.
     *
     * @param tag    the subTag to log with
     * @param format the format string.
     * @param arg1   the first argument referred by the format specifiers in the format string.
     */
    @JvmStatic
    @JvmOverloads
    fun error(tag: String, format: String, arg1: Any?, arg2: Any? = null) {
        logFormatted(tag, android.util.Log.ERROR, format, arg1, arg2)
    }

    @JvmStatic
    @JvmOverloads
    fun error(tag: String, inMsg: String, tr: Throwable? = null) {
        log(tag, android.util.Log.ERROR, inMsg, tr)
    }

    /**
     * Logs an error built from a format string.
     *
     * @param format The message string.
     * @param args   The argument to the message.
     */
    @JvmStatic
    fun error(tag: String, format: String, vararg args: Any?) {
        logFormatted(tag, android.util.Log.ERROR, format, *args)
    }

    private fun log(tag: String, logLevel: Int, msg: String, throwable: Throwable?) {
        dispatch(tag, logLevel, msg, throwable)
    }

    /**
     * Logs a message formatted by String.format.
     *
     * @param logLevel the level at which the message is to be logged
     * @param format   the format string referred to by the variable arguments
     */
    private fun logFormatted(tag: String, logLevel: Int, format: String, vararg args: Any?) {
        // Formatting runs before dispatch, so a bad format string throws even when every appender
        // would filter the level out.
        val line = String.format(format, *args)
        log(tag, logLevel, line, null)
    }

    /** Short names: d, i, w, e log at DEBUG, INFO, WARN and ERROR. */
    @JvmStatic
    @JvmOverloads
    fun d(tag: String, msg: String, tr: Throwable? = null) = log(tag, android.util.Log.DEBUG, msg, tr)

    @JvmStatic
    @JvmOverloads
    fun i(tag: String, msg: String, tr: Throwable? = null) = log(tag, android.util.Log.INFO, msg, tr)

    @JvmStatic
    @JvmOverloads
    fun w(tag: String, msg: String, tr: Throwable? = null) = log(tag, android.util.Log.WARN, msg, tr)

    @JvmStatic
    @JvmOverloads
    fun e(tag: String, msg: String, tr: Throwable? = null) = log(tag, android.util.Log.ERROR, msg, tr)

    @JvmStatic
    fun debugMessage(tag: String, msg: String) = d(tag, msg)

    @JvmStatic
    fun infoMessage(tag: String, msg: String) = i(tag, msg)

    @JvmStatic
    fun verboseMessage(tag: String, msg: String) = log(tag, android.util.Log.VERBOSE, msg, null)

    @JvmStatic
    fun warnMessage(tag: String, msg: String) = w(tag, msg)

    @JvmStatic
    fun errorMessage(tag: String, msg: String) = e(tag, msg)

    @JvmStatic
    @JvmOverloads
    fun warning(tag: String, msg: String, tr: Throwable? = null) = w(tag, msg, tr)

    /** NOTICE stands between INFO and WARN; it goes out at INFO. */
    @JvmStatic
    @JvmOverloads
    fun notice(tag: String, msg: String, tr: Throwable? = null) = i(tag, msg, tr)

    /** A pinning or trust violation: logged at ERROR. */
    @JvmStatic
    @JvmOverloads
    fun critical(tag: String, msg: String, tr: Throwable? = null) = e(tag, msg, tr)

    /** Logs at INFO. */
    @JvmStatic
    fun log(tag: String, msg: String?) = i(tag, msg.toString())

    @JvmStatic
    fun logError(msg: String) = e("", msg)

    @JvmStatic
    fun errorWithCause(tag: String, msg: String, tr: Throwable?) = e(tag, msg, tr)

    @JvmStatic
    fun errorWithException(tag: String, msg: String, tr: Throwable?) = e(tag, msg, tr)

    @JvmStatic
    fun logException(msg: String, tr: Throwable?) = e("", msg, tr)

    @JvmStatic
    fun logException(tag: String, msg: String, tr: Throwable?) = e(tag, msg, tr)

    @JvmStatic
    fun infoFormatted(tag: String, format: String, vararg args: Any?) =
        logFormatted(tag, android.util.Log.INFO, format, *args)

    @JvmStatic
    fun warnFormatted(tag: String, format: String, vararg args: Any?) =
        logFormatted(tag, android.util.Log.WARN, format, *args)

    /** Routes all logging to the given appender: the logcat appender stays, others are replaced. */
    @JvmStatic
    fun setAppender(appender: LogTarget) {
        appenders.retainAll { it is LogcatAppender }
        appenders.add(appender)
    }

    /**
     * Top of the Log Dispatch Stack. Sends the the message which needs to be logged to all log appenders
     * that are enabled.
     *
     * @param logLevel  Log level to log
     * @param msg       the message to log
     * @param throwable the throwable to be logged
     */
    @JvmStatic
    fun dispatch(tag: String, logLevel: Int, msg: String, throwable: Throwable?) {
        // Each enabled appender gets the message; level filtering is left to the appender itself,
        // so an empty set logs nothing.
        for (appender in appenders) {
            if (appender.isEnabled) {
                appender.log(logLevel, tag, msg, throwable)
            }
        }
    }

    @JvmStatic
    fun addAppender(appender: LogTarget) {
        appenders.add(appender)
    }

    @Deprecated(message = "use com.lanrilor.util.Log.setAuditLogger")
    @JvmStatic
    fun setAuditLogger(auditLogger: AuditLogger?) {
        this.auditLogger = auditLogger
    }

    @JvmStatic
    fun setLogLevel(level: Int) {
        // Takes android.util.Log levels; only appenders built on levelController see the change.
        levelController.logLevel = level
    }

    /**
     * Logs an audit message
     *
     * @param event the LogEvent that needs to be logged.
     */
    @Deprecated(message = "use com.lanrilor.util.Log.audit")
    @JvmStatic
    fun audit(event: LogEvent?) {
        // Events are dropped silently when no audit logger is set; a null event is ignored.
        if (event != null && auditLogger != null) {
            auditLogger?.log(event)
            // The logcat echo is at DEBUG, so it shows only while the threshold is DEBUG or lower.
            debug(AUDIT_TAG, event.toString())
        }
    }

    /**
     * Logs the entry of the method.
     *
     * @param classAndMethod the class name and method name.
     */
    @JvmStatic
    @Deprecated("Use {@link Logger#v(String, String)} instead.")
    fun traceEntry(classAndMethod: String?) {
        // Goes out at VERBOSE, so it is filtered until the threshold is lowered; a null name
        // prints as "null". The third argument already starts with a space, giving two spaces,
        // e.g. "----- Foo.bar  entered.".
        verbose("", String.format("%s %s %s", SEPARATOR, classAndMethod, " entered."))
    }

    /**
     * Logs the exit of a method.
     *
     * @param classAndMethod the class name and method name.
     */
    @JvmStatic
    @Deprecated("Use {@link Logger#v(String, String)} instead.")
    fun traceExit(classAndMethod: String?) {
        verbose("", String.format("%s %s %s", SEPARATOR, classAndMethod, " exited."))
    }

    @Deprecated("use com.lanrilor.util.AuditLogger")
    interface AuditLogger {
        fun log(log: LogEvent?)

        fun setSeverity(logLevel: EventSeverity?)

        fun flush()

        fun clear()
    }
}
