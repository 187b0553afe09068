/*
 * Passes each log call through the filter, formats it with the template and writes the result to
 * the aggregator store. With no aggregator set, calls are dropped silently.
 */
package com.lanrilor.log

abstract class AggregatingLogger<T, X> private constructor(
                             var template: LogTemplate<T>?,
                             var aggregator: LogStore<T, X>?,
                             filter: LogFilter)
    : LogTarget{

    constructor(filter: LogFilter = NoOpLogFilter) : this(null, null, filter)

    constructor(filter: LogFilter = NoOpLogFilter, template: LogTemplate<T>) : this(template, null, filter)

    constructor(filter: LogFilter = NoOpLogFilter, template: LogTemplate<T>, aggregator: LogStore<T, X>) :
            this(template, aggregator, filter)

    var filter : LogFilter = filter
    override fun log(level: Int, tag: String, msg: String, th: Throwable?) {
        if (filter.shouldLog(level, tag, msg, th)) {

            // An aggregator without a template, or a template whose format returns null, throws
            // IllegalStateException here.
            aggregator?.let { handler ->
                template?.format(level, tag, msg, th)?.let {
                    handler.write(it)
                } ?: throw IllegalStateException("A [Template] instance is must be set with the current [Aggregator]")
            }

        }
    }

}
