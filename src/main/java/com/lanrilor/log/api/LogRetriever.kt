/*
 * Accepts log requests with their listeners, cancels them, and stops processing.
 */
package com.lanrilor.log.api

import com.lanrilor.log.BaseLogRequest

interface LogRetriever {
    fun processRequest(logRequest: BaseLogRequest, logRequestListener: LogRequestListener)
    fun cancelRequest(logRequest: BaseLogRequest)

    fun stop()
}
