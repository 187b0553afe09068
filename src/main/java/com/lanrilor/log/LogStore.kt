/*
 * Store contract: entries of type T are written in, results of type X are queried out.
 */
package com.lanrilor.log

interface LogStore<in T, out X> {


    fun write(entry: T)

    fun query(request: LogSelection): List<X>?

    fun accepts(request: LogSelection): Boolean

    fun close()

    fun initialized() : Boolean

    fun flush()
    val isActive : Boolean
}
