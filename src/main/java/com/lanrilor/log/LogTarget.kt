/*
 * A named destination that receives level-tagged messages and throwables.
 */
package com.lanrilor.log

interface LogTarget {

    fun log(level: Int, tag: String, msg: String, th: Throwable?)

    val isEnabled : Boolean
    val name : String
}
