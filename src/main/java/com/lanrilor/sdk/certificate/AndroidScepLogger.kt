/*
 * Implements SCEPLogger by forwarding each level (d, e, i, v, w) to the matching LanriLorLog call,
 * so SCEP code writes through the app's own logging utility. Plain-message overloads go to the
 * Message-suffixed functions, format overloads go to the formatting functions with their arguments
 * passed through, and throwable overloads hand the exception along. The class keeps no state
 * between calls.
 */
package com.lanrilor.sdk.certificate

import com.lanrilor.sdk.certificate.scep.logging.SCEPLogger
import com.lanrilor.util.LanriLorLog

/**
 * Adapts SCEPLogger calls to LanriLorLog; some two-argument and throwable overloads for debug and
 * verbose drop the message entirely.
 */
class AndroidScepLogger : SCEPLogger {

    /**
     * Single-message overloads call debugMessage and its siblings rather than the formatting
     * functions, so the text is passed on with no format arguments.
     */
    override fun d(tag: String, message: String) =
        LanriLorLog.debugMessage(tag, message)

    /**
     * The vararg array is spread, so the formatter receives each value as a separate argument.
     */
    override fun d(tag: String, format: String, vararg args: Any?) =
        LanriLorLog.debug(tag, format, *args)

    /**
     * The fixed one-argument form passes arg1 straight through; the two-argument debug form below
     * makes no call at all.
     */
    override fun d(tag: String, format: String, arg1: Any) =
        LanriLorLog.debug(tag, format, arg1)

    override fun d(tag: String, format: String, arg1: Any, arg2: Any) {
        /* Intentionally not logged */
    }

    override fun d(tag: String, message: String, throwable: Throwable) {
        /* Intentionally not logged */
    }

    override fun e(tag: String, message: String) =
        LanriLorLog.errorMessage(tag, message)

    override fun e(tag: String, format: String, vararg args: Any?) =
        LanriLorLog.error(tag, format, *args)

    override fun e(tag: String, format: String, arg1: Any) =
        LanriLorLog.error(tag, format, arg1)

    /**
     * Unlike debug and verbose, the error, info and warn levels forward both fixed arguments to
     * the formatter.
     */
    override fun e(tag: String, format: String, arg1: Any, arg2: Any) =
        LanriLorLog.error(tag, format, arg1, arg2)

    /**
     * The throwable is passed as the third argument together with the message, the same shape used
     * for info and warn.
     */
    override fun e(tag: String, message: String, throwable: Throwable) =
        LanriLorLog.error(tag, message, throwable)

    override fun i(tag: String, message: String) =
        LanriLorLog.infoMessage(tag, message)

    override fun i(tag: String, format: String, vararg args: Any?) =
        LanriLorLog.info(tag, format, *args)

    override fun i(tag: String, format: String, arg1: Any) =
        LanriLorLog.info(tag, format, arg1)

    override fun i(tag: String, format: String, arg1: Any, arg2: Any) =
        LanriLorLog.info(tag, format, arg1, arg2)

    override fun i(tag: String, message: String, throwable: Throwable) =
        LanriLorLog.info(tag, message, throwable)

    override fun v(tag: String, message: String) =
        LanriLorLog.verboseMessage(tag, message)

    override fun v(tag: String, format: String, vararg args: Any?) =
        LanriLorLog.verbose(tag, format, *args)

    override fun v(tag: String, format: String, arg1: Any) =
        LanriLorLog.verbose(tag, format, arg1)

    /**
     * An empty block body returns Unit, so arg1 and arg2 are discarded at verbose level just as at
     * debug level.
     */
    override fun v(tag: String, format: String, arg1: Any, arg2: Any) {
        /* Intentionally not logged */
    }

    override fun v(tag: String, message: String, throwable: Throwable) {
        /* Intentionally not logged */
    }

    override fun w(tag: String, message: String) =
        LanriLorLog.warnMessage(tag, message)

    override fun w(tag: String, format: String, vararg args: Any?) =
        LanriLorLog.warn(tag, format, *args)

    override fun w(tag: String, format: String, arg1: Any) =
        LanriLorLog.warn(tag, format, arg1)

    override fun w(tag: String, format: String, arg1: Any, arg2: Any) =
        LanriLorLog.warn(tag, format, arg1, arg2)

    override fun w(tag: String, message: String, throwable: Throwable) =
        LanriLorLog.warn(tag, message, throwable)
}
