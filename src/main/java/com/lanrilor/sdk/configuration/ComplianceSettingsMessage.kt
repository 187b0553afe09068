/*
 * Fetches the device's compliance settings over an HMAC-signed HTTP GET and hands the result to a
 * callback. ComplianceFetcher first decides whether a request is needed: it reuses the payload
 * stored in console preferences unless forceFetch is set or the SDK is IDLE. Otherwise it resolves
 * a ComplianceSettingsMessage through Koin with the endpoint and HMAC token and dispatches its
 * send. The response handlers set complianceSettings and isComplianceReceived, which the fetcher
 * reads after send completes to choose the payload and the connected flag.
 */
package com.lanrilor.sdk.configuration

import android.content.Context
import com.lanrilor.core.LanriLorDevice
import com.lanrilor.net.ETagCache
import com.lanrilor.net.HMACHeader
import com.lanrilor.net.HttpGetMessage
import com.lanrilor.net.ServerAddress
import com.lanrilor.sdk.context.SDKContext
import com.lanrilor.sdk.context.SessionStore
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel
import com.lanrilor.util.LanriLorLog
import com.lanrilor.util.isNullOrAllZero
import app.queue.AsyncDispatcher
import app.queue.FailureListener
import app.queue.SuccessListener
import org.koin.core.KoinComponent
import org.koin.core.parameter.parametersOf
import java.net.HttpURLConnection
import java.net.MalformedURLException

private const val TAG = "ComplianceSettingsMessage"

/**
 * Makes an HTTP GET request to fetch the device's compliance settings from the given endpoint.
 */
internal class ComplianceSettingsMessage(private val url: String, private val hmac: ByteArray, private val context: Context) : HttpGetMessage("") {
    /**
     * Null after a 304 or an empty 200 body, an empty string after a 204, and otherwise the
     * response body decoded as UTF-8.
     */
    var complianceSettings: String? = null
        private set
    /**
     * Stays false for any status that reaches onResponse other than 200 or 204, and when send
     * catches MalformedURLException; the fetcher treats false as not connected.
     */
    var isComplianceReceived = false
        private set

    override fun getContentType(): String {
        return "application/json"
    }

    override fun getServerAddress(): ServerAddress {
        return ServerAddress.parse(url, true)
    }

    override fun handleNotModifiedResponse(conn: HttpURLConnection?) {
        LanriLorLog.infoMessage(TAG, "Compliance settings not modified")
        complianceSettings = null
        isComplianceReceived = true
    }

    override fun onResponse(responseData: ByteArray?) {
        LanriLorLog.debugMessage(TAG, "Response code: $responseStatusCode")
        when (responseStatusCode) {
            HttpURLConnection.HTTP_OK -> {
                if (responseData != null && responseData.isNotEmpty()) {
                    LanriLorLog.debugMessage(TAG, "Response : " + String(responseData))
                    complianceSettings = String(responseData)
                } else {
                    LanriLorLog.errorMessage(TAG, "Compliance not received from endpoint")
                    complianceSettings = null
                }
            }
            HttpURLConnection.HTTP_NO_CONTENT -> {
                complianceSettings = ""
            }
            else -> return
        }
        isComplianceReceived = true
    }

    override fun send() {
        // Generate header
        try {
            val hmacBuilder = HMACHeader.Builder()
            hmacBuilder.withData(hmac)
            hmacBuilder.withGroupId(context.packageName)
            hmacBuilder.withField2(LanriLorDevice.getAwDeviceUid(context))
            // Sending the cached ETag as If-None-Match lets the server answer 304, which lands in
            // handleNotModifiedResponse.
            hmacBuilder.withIfNoneMatch(
                ETagCache.getValidEtag(
                    serverAddress.toString()
                )
            )
            setHMACHeader(hmacBuilder.build())
            super.send()
        } catch (e: MalformedURLException) {
            LanriLorLog.error("Error sending report to console", e)
        }
    }

    class ComplianceFetcher : KoinComponent {
        fun fetch(forceFetch: Boolean, callback: (compliance: String, connected: Boolean) -> Unit) {
            LanriLorLog.debugMessage(TAG, " Start Fetching compliance setting")
            val sdkContext: SDKContext = getKoin().get()
            val sessionStore: SessionStore = getKoin().get<SDKDataModel>()
            val consolePref = sdkContext.consolePreferences
            // In IDLE state the stored payload is ignored, so the code goes on toward a network
            // request.
            val existingCompliancePayload = if (sdkContext.state != SDKContext.State.IDLE) {
                consolePref.getString("complianceSettings", "")
            } else {
                ""
            }
            if (!existingCompliancePayload.isNullOrBlank() && !forceFetch) {
                LanriLorLog.debugMessage(TAG, "Compliance settings already present")
                callback(existingCompliancePayload, false)
                return
            }
            val sdkConfig = sdkContext.sdkSettings.getFirstBundle("OnDeviceCompliancePolicies")
            val complianceEndpoint = sdkConfig.getString("SdkComplianceDeliveryEndpoint","")
            val sessionKey = sessionStore.getHmacToken()


            // If the endpoint is blank or the HMAC token is null or all zero, no request is made
            // and the callback gets the failure payload with connected false.
            if (complianceEndpoint.isNullOrBlank() || sessionKey.isNullOrAllZero()) {
                callback("Dummy failure payload", false)
                return
            }
            val complianceMessage = getKoin().get<ComplianceSettingsMessage> { parametersOf(complianceEndpoint,sessionKey ) }
            // A 304 or an empty 200 reuses the stored payload with connected true; for example, a
            // stored "{}" is returned again. A 204 gives "" with true. Any other status leaves
            // both fields unset, so the failure payload goes out with false.
            val onSuccess = { _: Unit ->
                val compPayload = if (complianceMessage.isComplianceReceived && complianceMessage.complianceSettings == null) {
                    existingCompliancePayload
                } else {
                    complianceMessage.complianceSettings
                }
                callback(compPayload ?: "Dummy failure payload", compPayload != null && complianceMessage.isComplianceReceived)
            }
            val onFailure = { _: Exception ->
                callback("Dummy failure payload", false)
            }
            // send runs inside the dispatched block, and onSuccess reads the message fields only
            // after it returns; the failure listener always reports the failure payload with
            // connected false.
            AsyncDispatcher.launch(
                successCallback = SuccessListener<Unit> { onSuccess(it) },
                failureCallback = FailureListener { onFailure(it) }
            ) {
                LanriLorLog.debugMessage(TAG, "Compliance fetch initiated on endpoint: $complianceEndpoint")
                complianceMessage.send()
            }
        }
    }
}
