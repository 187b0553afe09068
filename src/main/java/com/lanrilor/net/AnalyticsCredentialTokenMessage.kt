/*
 * Fetches a JWT token for this device through an HMAC-signed HTTP GET and keeps it in token. The
 * server URL and udid come from Koin when the object is built. send checks the hostname and
 * attaches an HMAC header built from the SDK's hmacToken, the package name and the udid, then
 * hands off to the base class, which is expected to call getServerAddress and later onResponse.
 */
package com.lanrilor.net

import android.content.Context
import androidx.annotation.WorkerThread
import com.lanrilor.app.ComponentMarker
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel
import com.lanrilor.util.LanriLorLog
import java.net.MalformedURLException
import org.json.JSONException
import org.json.JSONObject
import org.koin.core.KoinComponent
import org.koin.core.get
import org.koin.core.inject
import org.koin.core.qualifier.named

@ComponentMarker
open class AnalyticsCredentialTokenMessage : HttpGetMessage(""), KoinComponent {
    private val udid: String by inject(named("udid"))
    /**
     * The udid is resolved while the instance is built, so the path stays fixed for the object's
     * whole life.
     */
    private val tokenPath = "/DeviceServices/Devices/$udid/Token?TokenType=Jwt"
    private var hostname = get<SDKDataModel>().serverUrl
    var token: String? = null

    override fun getServerAddress(): HttpServerConnection {
        // A hostname without a scheme defaults to HTTPS
        if (!hostname.startsWith("http") && !hostname.startsWith("https")) {
            hostname = "https://$hostname"
        }

        val serverAddress = HttpServerConnection.parse(hostname, true)
        serverAddress.appPath = tokenPath
        return serverAddress
    }

    override fun onResponse(bytes: ByteArray) {
        if (responseStatusCode != 200) {
            LanriLorLog.warning(
                "AnalyticsCredentialToken",
                "Error fetching analytics refresh token. HTTP Response Statuscode: $responseStatusCode"
            )
            return
        }

        try {
            val rawData = String(bytes)
            val json = JSONObject(rawData)
            // optString gives an empty string, not null, when the Token key is absent, so token
            // can end up set but empty.
            token = json.optString("Token")
            LanriLorLog.info("AnalyticsCredentialToken", "Response : token received")
        } catch (e: JSONException) {
            LanriLorLog.error("AnalyticsCredentialToken", "Invalid credential token response received", e)
        }
    }

    @WorkerThread
    @Throws(MalformedURLException::class)
    override fun send() {
        val uid = get<SDKDataModel>().hmacToken
        val bundleId = get<Context>().packageName


        if( hostname.isNullOrBlank()) {
            throw IllegalArgumentException("Hostname cannot be empty")
        }

        val hmacHeader = HMACHeader(uid, bundleId, udid)
        setHMACHeader(hmacHeader)

        super.send()
    }
}
