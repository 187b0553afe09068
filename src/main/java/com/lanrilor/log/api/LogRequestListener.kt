/*
 * Callbacks for a log request: each ready file is offered to onFileReady, then completion or an
 * error is reported.
 */
package com.lanrilor.log.api

import com.lanrilor.log.BaseLogRequest
import com.lanrilor.sdk.LanriLorSDKException

interface LogRequestListener {
    @Throws(LanriLorSDKException::class)
    fun onFileReady(file: String, request: BaseLogRequest): Boolean
    fun onComplete()
    fun onError(th: Throwable)
}
