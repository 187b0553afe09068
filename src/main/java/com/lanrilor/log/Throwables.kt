package com.lanrilor.log

import java.io.PrintWriter
import java.io.StringWriter
import java.net.UnknownHostException

fun Throwable.getStackTraceString(): String {
    var current: Throwable? = this

    // No stack trace is produced when an UnknownHostException is anywhere in the cause chain
    do {
        // The null check also covers the whole chain, so a wrapped UnknownHostException suppresses
        // the trace too.
        if (current is UnknownHostException){
            return ""
        }
        current = current?.cause
    } while (current != null)

    val stringWriter = StringWriter()
    val stackTraceWriter = PrintWriter(stringWriter)
    this.printStackTrace(stackTraceWriter)
    stackTraceWriter.flush()
    // Flushing before close ensures the whole trace reaches the StringWriter.
    stackTraceWriter.close()

    return stringWriter.toString()
}
