/*
 * Uploads the device log to the console, then continues the handler chain. A LogRequest is built
 * from the holder's context and handed to SDKLogManager with a listener, and both listener
 * callbacks call proceed, so the chain moves on whether or not the upload succeeds.
 */
package com.lanrilor.sdk.context.awsdkcontext.handlers

import com.lanrilor.log.LogRequest
import com.lanrilor.log.LogRequestListenerImpl
import com.lanrilor.log.SDKLogManager
import com.lanrilor.sdk.context.SDKContextHolder
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel
import com.lanrilor.util.LanriLorLog

private const val TAG = "FetchDeviceLogHandler"

internal class FetchDeviceLogHandler : SDKBaseHandler() {
    override fun handle(dataModel: SDKDataModel?) {
        val context = SDKContextHolder.getInstance().context
        SDKLogManager.dispatchLogRequest(context, LogRequest(context).apply {
            // Request: action 1, upload to console, timeout of 10000 milliseconds, or 10 seconds.
            action = 1
            uploadToConsole = true
            timeout = 10000
            // This runs inside apply, so it is logged while the request is built, before it is
            // dispatched.
            LanriLorLog.debug(TAG, "Sending device log to console")
        }, object : LogRequestListenerImpl(context, null) {
            override fun onComplete() {
                super.onComplete()
                LanriLorLog.debug(TAG, "Log was sent successfully")
                proceed(dataModel)
            }
            override fun onError(throwable: Throwable) {
                super.onError(throwable)
                LanriLorLog.debug(TAG, "There was an error sending device log")
                // A failed upload does not stop the chain; the error is only logged.
                proceed(dataModel)
            }
        })
    }
}
