package com.lanrilor.log

import android.content.Context
import com.lanrilor.log.api.LogRequestListener
import com.lanrilor.sdk.LanriLorSDKException
import com.lanrilor.sdk.SDKManager
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class LogFileCollector(
    private val context: Context,
    private val continuation: Continuation<List<String>>? = null) : LogRequestListener {
    internal val files: ArrayList<String> = arrayListOf()

    //Uploads the file right away when the request asks for it, otherwise keeps it in [files]
    @Throws(LanriLorSDKException::class)
    override fun onFileReady(file: String, request: BaseLogRequest): Boolean {
        // Only a LogRequest asking for console upload is sent now; other requests just keep the
        // path in files.
        if(request is LogRequest && request.uploadToConsole) {
            val sdkManager = SDKManager.init(context)
            // May throw LanriLorSDKException, as the annotation declares, leaving the file out of
            // files.
            sdkManager.uploadApplicationLogs(listOf(java.io.File(file)))
        }
        else {
            files.add(file)
        }
        // Always returns false, whichever branch runs.
        return false
    }

    //On completion of the request, resumes the caller with the collected files
    override fun onComplete() {
        // A continuation may be resumed only once, so only one of onComplete and onError may
        // fire.
        continuation?.resume(files)
    }

    //On failure, resumes the caller with the files collected so far
    override fun onError(th: Throwable) {
        // Failure is not passed on; the caller receives the partial list as a normal result.
        continuation?.resume(files)
    }
}
