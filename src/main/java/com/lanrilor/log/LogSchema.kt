package com.lanrilor.log

import java.util.concurrent.TimeUnit

/**
 * Settings for one rolling log folder; toString is overridden to list every field explicitly.
 */
data class LogSchema(
    val folderPath: String,
    /*Specifies if the new events should be appended to the file that is actively
    being written to*/
    val appendActive: Boolean = true,
    /*Size used for batching a group of events before flushing*/
    val batchSize: Int = 512000,
    /*Size for the buffer to be used when writing to the actual files*/
    val bufferSize: Int = 32768,
    /*Maximum time that a log event is kept before it is deleted*/
    val expirationTime: Long = TimeUnit.DAYS.toMillis(3),
    /*Maximum number of files that should be kept*/
    val maxFileCount: Int = 10
) {
    override fun toString(): String {
        return "Schema(folderPath=$folderPath, appendActive=$appendActive, batchSize=$batchSize, bufferSize=$bufferSize, expirationTime=$expirationTime, maxFileCount=$maxFileCount)"
    }


}
