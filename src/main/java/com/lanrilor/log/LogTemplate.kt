/*
 * Turns the parts of a log call into an entry of type T.
 */
package com.lanrilor.log

interface LogTemplate<out T> {

    fun formatThrowable(th: Throwable?): String

    fun format(level: Int, tag: String, msg: String, th: Throwable?): T

    fun levelName(level: Int): String
}
