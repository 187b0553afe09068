/*
 * Delivers a result code and bundle to a callback on the main thread: code 1 calls onSuccess and
 * code 0 calls onFailure.
 */
package com.lanrilor.sdk

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver

class AuthHealthCheckResultReceiver(private val authHealthResultReceiverCallBack: AuthHealthResultCallback) :
    ResultReceiver(Handler(Looper.getMainLooper())) {

    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
        // Any result code other than 1 or 0 is ignored, so neither callback runs.
        when (resultCode) {
            RESULT_SUCCESS -> authHealthResultReceiverCallBack.onSuccess(resultData)
            RESULT_FAILURE -> authHealthResultReceiverCallBack.onFailure(resultData)
        }
    }

    interface AuthHealthResultCallback {
        fun onSuccess(resultData: Bundle?)
        fun onFailure(resultData: Bundle?)
    }

    companion object {
        const val RESULT_SUCCESS = 1
        const val RESULT_FAILURE = 0
    }
}
