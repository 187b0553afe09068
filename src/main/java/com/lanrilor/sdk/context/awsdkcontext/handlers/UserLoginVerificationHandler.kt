package com.lanrilor.sdk.context.awsdkcontext.handlers

import android.content.Context
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel
import com.lanrilor.util.LanriLorLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val TAG = "UserLoginVerificationHandler"

internal class UserLoginVerificationHandler(
    val context: Context
) : SDKBaseHandler() {

    override fun handle(dataModel: SDKDataModel?) {
        LanriLorLog.info(TAG, "handle() called")
        // The check runs in the background; the chain continues on the main thread.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            // The user counts as logged in only when data was not wiped; a null model passes
            // through unchanged.
            if (dataModel != null && !dataModel.isDataWiped(context)) {
                dataModel.setLoggedIn(true)
            }
            withContext(Dispatchers.Main) {
                proceed(dataModel)
            }
        }
    }
}
