/*
 * Top-level entry points, exposed to Java as LoggerKt, that forward straight to Logger.
 */
@file:JvmName("LoggerKt")

package com.vmware.chameleon.logger

fun ChameleonLog(level: LoggerLevel, log: String) {
    Logger.log(level.value, log)
}

fun ChameleonLoggerSet(logger: CustomLogger) {
    Logger.set(logger)
}
