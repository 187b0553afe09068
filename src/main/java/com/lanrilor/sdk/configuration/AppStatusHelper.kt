/*
 * Fetches the app status from the server using the session's HMAC token and group id, and reads
 * the app metadata flag that gates the feature. Both functions look up their collaborators from
 * Koin on every call, so nothing is cached between calls.
 */
package com.lanrilor.sdk.configuration

import androidx.annotation.WorkerThread
import com.lanrilor.net.AppStatusInfo
import com.lanrilor.net.AppStatusMessage
import com.lanrilor.sdk.AppMetaDataReader
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel
import com.lanrilor.util.LanriLorLog
import org.koin.core.KoinComponent
import org.koin.core.parameter.parametersOf

internal object AppStatusHelper : KoinComponent {
    const val TAG = "AppStatusHelper"


    /**
     * Blocks while the message is sent, hence worker thread only. It returns whatever
     * appStatusInfo the message holds afterwards, which may be null.
     */
    @JvmStatic
    @WorkerThread
    fun fetchAppStatus(): AppStatusInfo? {
        val sdkDataModel: SDKDataModel = getKoin().get()
        val appToken = sdkDataModel.getHmacToken()
        val groupId: String = sdkDataModel.groupId
        // The token and group id are passed as Koin parameters to construct the message.
        val appstatusMessage: AppStatusMessage = getKoin().get() { parametersOf(appToken, groupId) }
        appstatusMessage.send()
        return appstatusMessage.appStatusInfo
    }

    @JvmStatic
    fun isAppStatusEnabled(): Boolean{
        val metaDataReader: AppMetaDataReader = getKoin().get()
        // The context argument is also resolved from Koin; the result is true only if the metadata
        // key "enableAppSupported" is present.
        val isEnabled = metaDataReader.hasAppMetaData(getKoin().get(), "enableAppSupported")
        LanriLorLog.debugMessage(TAG,"App status Feature enabled $isEnabled")
        return isEnabled
    }
}
