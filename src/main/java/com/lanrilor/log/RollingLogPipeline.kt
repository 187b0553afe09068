/*
 * String LogStore that is also configured by a LogSchema, with write and error callbacks.
 */
package com.lanrilor.log

interface RollingLogPipeline : LogStore<String, String> {

    var onWrite: ((String) -> Unit)?

    fun applySchema(schema: LogSchema)

    fun setSchema(schema: LogSchema)

    var errorHandler : ((Throwable) -> Unit)?

    val timeoutMillis : Long
}
