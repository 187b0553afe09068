/*
 * Contract through which log lines reach a logger the host app supplies.
 */
package com.vmware.chameleon.logger

interface CustomLogger {
    fun log(level: LoggerLevel, log: String)
}
