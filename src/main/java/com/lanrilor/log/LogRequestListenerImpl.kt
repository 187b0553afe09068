/*
 * Receives log files produced for a request. If the request is a LogRequest with uploadToConsole
 * set, each file is read and posted right away in batches; otherwise its path is queued in
 * pendingFiles. onComplete() hands the queued paths to the waiting continuation and onError()
 * resumes it with the failure, so a run should end with exactly one of them. Batches carry the
 * request's timeout, and the first failed batch stops the rest of that file.
 */
package com.lanrilor.log

import android.content.Context
import com.lanrilor.log.api.LogRequestListener
import com.lanrilor.sdk.context.SDKContext
import com.lanrilor.util.LanriLorLog
import com.lanrilor.util.IoUtils
import com.lanrilor.util.NetworkUtils
import java.io.File
import java.io.FileReader
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import org.koin.core.KoinComponent
import org.koin.core.get

/**
 * A simple implementation of the LogRequestListener interface.
 */
open class LogRequestListenerImpl(
    private val context: Context,
    private val continuation: Continuation<List<String>>?,
) : LogRequestListener, KoinComponent {
    /**
     * Filled only by onFileReady() and handed over as it stands by onComplete().
     */
    val pendingFiles = ArrayList<String>()

    override fun onFileReady(file: String, request: BaseLogRequest): Boolean {
        return if (request is LogRequest && request.uploadToConsole) {
            // Returns whether the whole file was sent; every upload from here uses type 1.
            sendLogFile(1, File(file), request.timeout)
        } else {
            pendingFiles.add(file)
            false
        }
    }

    override fun onComplete() {
        continuation?.resume(pendingFiles);
    }

    override fun onError(th: Throwable) {
        continuation?.resumeWithException(th)
    }

    private fun sendLogFile(type: Byte, logFile: File, timeout: Int): Boolean {
        val networkConnected: Boolean = NetworkUtils.isNetworkAvailable(context)
        if (!networkConnected) {
            LanriLorLog.w(TAG, NETWORK_UNAVAILABLE_MESSAGE)
            return false
        }

        // A missing or empty file counts as a failed upload.
        if (!logFile.exists() || logFile.length() == 0L) {
            LanriLorLog.w(TAG, "Log file is empty")
            return false
        }

        var buffer = StringBuilder()
        var readerObj: FileReader? = null
        var success = true
        try {
            readerObj = FileReader(logFile)
            val readBuffer = CharArray(READ_BUFFER_SIZE)
            var totalReadCount = 0
            while (true) {
                val bytesRead = readerObj.read(readBuffer) // Returns true number of chars read
                if (bytesRead >= 0) {
                    buffer.append(readBuffer, 0, bytesRead)
                    totalReadCount += bytesRead
                }

                // The limit counts chars and is checked after each 4096-char read, so a
                // 1,200,000-char file posts batches at 524288 and 1048576 chars, then the
                // remaining 151424 at end of file.
                if (totalReadCount >= MAX_BATCH_BYTES) {
                    // sendBatch runs before success is checked, and the first failed batch ends
                    // the loop so later parts of the file are not sent.
                    success = sendBatch(type, buffer.toString(), timeout) && success
                    if (!success) {
                        break
                    }
                    // Reset the buffer
                    buffer = StringBuilder()
                    totalReadCount = 0
                }
                // read() returns -1 at end of file; whatever is still buffered goes out as the
                // last batch.
                if (bytesRead <= 0) {
                    if (buffer.isNotEmpty()) {
                        success = sendBatch(type, buffer.toString(), timeout) && success
                    }
                    break
                }
            }
        } catch (e: Exception) {
            LanriLorLog.e(TAG, "Error processing log file", e)
            success = false
        } finally {
            IoUtils.closeQuietly(readerObj)
        }

        return success
    }

    private fun sendBatch(type: Byte, content: String, timeout: Int): Boolean {
        // The network is checked again for every batch, here through the SDKContext's context
        // rather than the constructor's.
        val networkConnected: Boolean = NetworkUtils.isNetworkAvailable(get<SDKContext>().context)
        if (!networkConnected) {
            LanriLorLog.w(TAG, NETWORK_UNAVAILABLE_MESSAGE)
            return false
        }

        val applicationContext: Context = get<Context>()
        val logPostMessage =
            LogPostMessage(applicationContext, null, applicationContext.packageName, type, 1, content, timeout)
        LanriLorLog.d(TAG, "Transmitting log batch")
        logPostMessage.send()
        LanriLorLog.d(TAG, "Batch transition code " + logPostMessage.responseStatusCode)
        // Any status below 300 counts as accepted.
        return logPostMessage.responseStatusCode < 300
    }

    companion object {
        private const val TAG = "LogRequestListenerImpl"

        private const val NETWORK_UNAVAILABLE_MESSAGE = "Network is not available. Transmission skipped."

        // The max size of the read buffer.
        private const val READ_BUFFER_SIZE = 4096

        // Max batch size (512 KB)
        private const val MAX_BATCH_BYTES = 524288
    }
}
