/*
 * Wraps a rolling aggregator in a pipeline with a running flag and an appender that writes into
 * the aggregator only while that flag is set. start sets the flag and flushes the aggregator if it
 * reports itself uninitialized. close closes the aggregator and clears the flag.
 * installUncaughtHandler chains onto the existing default handler: a crashing thread's exception
 * is logged through the appender, and the aggregator is closed before the previous handler runs.
 */
package com.lanrilor.log.impl

import android.util.Log
import com.lanrilor.log.AggregatingLogger
import com.lanrilor.log.LogFilter
import com.lanrilor.log.LogTemplate
import com.lanrilor.log.RollingLogPipeline
import com.lanrilor.log.api.LogPipeline
import com.lanrilor.util.LanriLorLog

class DefaultLogPipeline(
    filter: LogFilter,
    template: LogTemplate<String>,
    override val aggregator: RollingLogPipeline
): LogPipeline {

    override var filter = filter
    override var template = template

    private var running: Boolean = false

    /**
     * Built from the constructor's filter and template, so later assignments to the filter or
     * template properties don't reach this appender.
     */
    val aggregatorAppender = object : AggregatingLogger<String, String>(filter, template, aggregator) {
        override val isEnabled: Boolean
            get() = running && (aggregator?.initialized() != false)

        override val name: String = "Rolling Logs Aggregator"
    }

    @Synchronized
    override fun start(): LogPipeline {
        running = true
        initializeAggregator()
        return this
    }

    override fun close() {
        aggregator.close()
        running = false
    }

    override fun initialized(): Boolean {
        return running
    }

    private val aggregatorErrorHandler: (Throwable) -> Unit = {
        LanriLorLog.warn(TAG, "Aggregator Error. Reinitializing")
        initializeAggregator()
    }

    /**
     * Returns this pipeline so the call can be chained; the previous default handler is captured
     * once, when this runs.
     */
    fun installUncaughtHandler() = apply {
        val defaultHandler =  Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread: Thread, exception: Throwable ->
            if (aggregatorAppender.isEnabled) {
                aggregatorAppender.log(Log.ASSERT,
                    TAG,
                    exception.message ?: "Uncaught Exception",
                    exception)
            }
            Thread.sleep(500) // block for 500 ms
            aggregator.close()
            defaultHandler.uncaughtException(thread, exception)
        }
    }

    private fun initializeAggregator() {
        LanriLorLog.info(TAG, "initializeAggregator called")
        if(!aggregator.initialized()) {
            aggregator.flush()
        }
    }

    companion object {
        private const val TAG = "DefaultLogPipeline"
    }
}
