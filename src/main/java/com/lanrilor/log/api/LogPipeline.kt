/*
 * Contract for a log pipeline that owns a rolling aggregator, a replaceable filter and template,
 * and a start/close lifecycle.
 */
package com.lanrilor.log.api

import com.lanrilor.log.LogFilter
import com.lanrilor.log.LogTemplate
import com.lanrilor.log.RollingLogPipeline

interface LogPipeline {
    val aggregator: RollingLogPipeline

    var filter: LogFilter

    var template: LogTemplate<String>

    fun start(): LogPipeline
    fun close()
    fun initialized(): Boolean
}
