/*
 * Chain step that clears the app's data for a given reason and then passes the model on. When the
 * wipe is not local and the context is a P2PContext with an enterprise wipe channel, the channel
 * is given the reason and pushes its local data first.
 */
package com.lanrilor.sdk.context.awsdkcontext.handlers

import android.content.Context
import com.lanrilor.sdk.LanriLorSDKServiceIntentHelper
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel
import com.lanrilor.sdk.p2p.EnterpriseWipeChannel
import com.lanrilor.sdk.p2p.P2PContext
import com.lanrilor.sdk.shareddevice.ClearReasonCode
import com.lanrilor.util.LanriLorLog

class ClearAppDataHandler(
    private val context: Context,
    private val clearReasonCode: ClearReasonCode,
    private val isLocalWipe: Boolean = false
) : SDKBaseHandler() {
    override fun handle(dataModel: SDKDataModel) {
        LanriLorLog.info(TAG, "Clear App Data Handler Code: $clearReasonCode")
        if (isLocalWipe) {
            LanriLorLog.info(TAG, "clear only app data")
        } else if (context is P2PContext) {
            val enterpriseWipeChannel = context.getChannel(EnterpriseWipeChannel.getChannelId(context)) as EnterpriseWipeChannel?
            if (enterpriseWipeChannel != null) {
                enterpriseWipeChannel.setClearReason(clearReasonCode)
                enterpriseWipeChannel.pushLocalData()
            }
        } else {
            LanriLorLog.info(TAG, "clear only app data")
        }
        // The clear request is sent on every branch, after any channel push.
        LanriLorSDKServiceIntentHelper(context).clearAppData(clearReasonCode)
        proceed(dataModel)
    }

    companion object {
        private var TAG = "appClearHandler"
    }
}
