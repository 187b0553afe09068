/*
 * Builds and runs the handler chain that wipes the app, with this handler as the last link that
 * reports the result. For a local wipe, the chain fetches the device log, posts compliance and
 * clears the app data. Otherwise it also unenrolls from the console and runs an SDK app clear
 * before the final data clear.
 */
package com.lanrilor.sdk.context.awsdkcontext.login

import android.content.Context
import com.lanrilor.app.ComponentMarker
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations
import com.lanrilor.sdk.context.awsdkcontext.handlers.ClearAppDataHandler
import com.lanrilor.sdk.context.awsdkcontext.handlers.ConsoleUnEnrollHandler
import com.lanrilor.sdk.context.awsdkcontext.handlers.FetchDeviceLogHandler
import com.lanrilor.sdk.context.awsdkcontext.handlers.PostComplianceHandler
import com.lanrilor.sdk.context.awsdkcontext.handlers.SDKBaseHandler
import com.lanrilor.sdk.context.awsdkcontext.handlers.SDKClearAppHandler
import com.lanrilor.sdk.shareddevice.ClearReasonCode
import com.lanrilor.util.LanriLorLog

private const val TAG = "UnEnrollChain"

@ComponentMarker
class UnEnrollHandler @JvmOverloads constructor(
    private val context: Context,
    private val dataModel: SDKDataModel,
    private val callBack: SdkContextOperations.ResultCallback?,
    private val code: ClearReasonCode,
    private val isLocalWipe: Boolean = false
) : SDKBaseHandler() {
    /**
     * As the last link, this calls the callback, if one was given, with 0 and true. It ignores the
     * model it receives.
     */
    override fun handle(dataModel: SDKDataModel) {
        callBack?.onResult(0, true)
    }

    fun wipe() {
        LanriLorLog.debug(TAG, "Wiping app. Is local: $isLocalWipe")
        // The links run in this order: log, compliance, then the data clear, which hands over to
        // this handler.
        val chain = if (isLocalWipe) {
            val logHandler = FetchDeviceLogHandler()
            val complianceHandler = PostComplianceHandler()
            val appWipeHandler = ClearAppDataHandler(context, code, isLocalWipe).setNext(this)
            logHandler.setNext(complianceHandler.setNext(appWipeHandler))
        } else {
            val logHandler = FetchDeviceLogHandler()
            val complianceHandler = PostComplianceHandler()
            // For a full wipe, console unenrollment and the SDK app clear run between compliance
            // and the data clear.
            val consoleUnenrollHandler = ConsoleUnEnrollHandler(context)
            val appClearHandler = SDKClearAppHandler(context, code)
            val appWipeHandler = ClearAppDataHandler(context, code).setNext(this)
            consoleUnenrollHandler.setNext(appClearHandler.setNext(appWipeHandler))
            logHandler.setNext(complianceHandler.setNext(consoleUnenrollHandler))
        }
        // The chain receives the model given to the constructor.
        chain.handle(dataModel)
    }
}
