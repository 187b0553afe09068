/*
 * Turns a result code received through Android's ResultReceiver into a Callback call, passing the
 * Bundle on; the companion also names Bundle keys.
 */
package com.lanrilor.sdk.shareddevice

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver

/**
 * The main-looper Handler makes onReceiveResult, and so both callbacks, run on the main thread.
 */
class SharedDeviceResultReceiver(val callback: Callback) : ResultReceiver(
    Handler(Looper.getMainLooper())
) {

    interface Callback {
        fun onSuccess(resultData: Bundle?)
        fun onFailure(resultData: Bundle?)
    }

    /**
     * Any code other than 200 or 400 is dropped with no callback.
     */
    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
        when (resultCode) {
            RESULT_SUCCESS -> callback.onSuccess(resultData)
            RESULT_FAILURE -> callback.onFailure(resultData)
        }
    }

    companion object {
        const val RESULT_SUCCESS = 200
        const val RESULT_FAILURE = 400

        const val KEY_USERNAME = "username"
        const val KEY_PASSWORD = "password"
        const val KEY_GROUP_ID = "group_id"
        const val KEY_CLEAR_APP_DATA_ON_LOGOUT = "clear_app_data_on_logout"
        const val KEY_OPERATION = "operation"
        const val KEY_CHECKIN_RESULT_CODE = "checkin_result_code"
    }
}
