/*
 * Fetches VIDM and GreenBox settings from the console with one HMAC-signed GET.
 * VidmSettingsFetcher gets a VidmSettingsMessage from Koin with the host and token and calls send.
 * It then reads the isCompleted and vidmSettingsJson fields that onResponse set during that call.
 * The JSON becomes a VidmSettingsResponse through Gson, and the callback's Boolean tells whether a
 * 200 or 204 arrived.
 */
package com.lanrilor.vidm

import android.content.Context
import androidx.annotation.Keep
import com.lanrilor.app.ComponentMarker
import com.lanrilor.core.LanriLorDevice
import com.lanrilor.net.HMACHeader
import com.lanrilor.net.HttpGetMessage
import com.lanrilor.net.HttpServerConnection
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel
import com.lanrilor.util.LanriLorLog
import com.lanrilor.util.isNullOrAllZero
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.net.HttpURLConnection
import java.net.MalformedURLException
import org.koin.core.KoinComponent
import org.koin.core.parameter.parametersOf

private const val TAG = "VidmSettingsMessage"

@ComponentMarker
internal class VidmSettingsMessage(
    private val awhost: String,
    private val hmac: ByteArray,
    private val context: Context,
) : HttpGetMessage("") {

    /**
     * Null after a 200 with an empty body, empty after a 204, and left unchanged for any other
     * status.
     */
    var vidmSettingsJson: String? = null
    /**
     * Set only for status 200 or 204, so any other status, or a send that throws
     * MalformedURLException, leaves it false and the fetcher reports failure.
     */
    var isCompleted = false

    private val endpointPath = "/deviceservices/VIdmConfigDetailsEndpoint"

    override fun getContentType(): String = "application/json"

    override fun getServerAddress(): HttpServerConnection {
        val uid = LanriLorDevice.getAwDeviceUid(context)
        // The host is joined directly to the path, so a host ending in a slash yields a double
        // slash before deviceservices.
        return HttpServerConnection.parse("$awhost$endpointPath?id=$uid&devicetype=5", true)
    }

    override fun onResponse(response: ByteArray?) {
        LanriLorLog.debug(TAG, "Response code: $responseStatusCode")
        when (responseStatusCode) {
            HttpURLConnection.HTTP_OK -> {
                vidmSettingsJson = if (response != null && response.isNotEmpty()) {
                    val responseString = String(response, Charsets.UTF_8)
                    LanriLorLog.debug(TAG, "Response : $responseString")
                    responseString
                } else {
                    LanriLorLog.warning(TAG, "Vidm settings not received from endpoint")
                    null
                }
                isCompleted = true
            }

            HttpURLConnection.HTTP_NO_CONTENT -> {
                vidmSettingsJson = ""
                isCompleted = true
            }
        }
    }

    override fun send() {
        try {
            // The header is built from the session token, this app's package name and the device
            // UID, and must be set before super.send so the request carries it.
            val hmacHeader = HMACHeader.Builder()
                .withData(hmac)
                .withGroupId(context.packageName)
                .withField4(LanriLorDevice.getAwDeviceUid(context))
                .build()
            setHMACHeader(hmacHeader)
            super.send()
        } catch (e: MalformedURLException) {
            LanriLorLog.error("Error sending report to console", e)
        }
    }

    @ComponentMarker
    internal class VidmSettingsFetcher : KoinComponent {
        fun fetchSettings(
            sdkDataModel: SDKDataModel,
            callback: (VidmSettingsResponse, Boolean) -> Unit
        ) {
            val sessionKey = sdkDataModel.getHmacToken()
            val awHost = sdkDataModel.serverUrl
            // If the token fails this check, no request is made and the callback gets defaults
            // with false.
            if (!sessionKey.isNullOrAllZero()) {
                LanriLorLog.debug(TAG, "Start fetching VIDM setting")

                val settingsMessage: VidmSettingsMessage = getKoin().get(
                    parameters = { parametersOf(awHost, sessionKey) }
                )
                settingsMessage.send()
                // This is read right after send returns, so it relies on onResponse having run
                // inside send.
                if (settingsMessage.isCompleted) {
                    callback(
                        Gson().fromJson(settingsMessage.vidmSettingsJson, VidmSettingsResponse::class.java)
                            ?: VidmSettingsResponse(),
                        true
                    )
                    return
                }
            }

            callback(VidmSettingsResponse(), false)
        }
    }

    @Keep
    data class VidmSettingsResponse(
        @SerializedName("VIdmServerUrl")
        val vidmServerUrl: String = "",
        @SerializedName("IsVidmConfigured")
        val isVidmConfigured: Boolean = false,
        @SerializedName("GreenBoxServerUrl")
        val greenBoxServerURL: String = "",
        @SerializedName("IsGreenBoxCatalogEnabled")
        val isGreenBoxCatalogEnabled: Boolean = false,
    )
}
