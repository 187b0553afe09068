/*
 * Posts a JSON compliance report to the console, signed with an HMAC header. getServerAddress
 * normalises the constructor URL, and send attaches the header before delegating to
 * HttpPostMessage. A malformed URL is logged instead of thrown.
 */
package com.lanrilor.core.compliance

import android.content.Context
import com.lanrilor.app.ComponentMarker
import com.lanrilor.net.HMACHeader
import com.lanrilor.net.HttpPostMessage
import com.lanrilor.net.HttpServerConnection
import com.lanrilor.util.LanriLorLog
import java.net.MalformedURLException
import org.koin.core.KoinComponent
import org.koin.core.get
import org.koin.core.inject
import org.koin.core.qualifier.named

@ComponentMarker
open class ComplianceReportMessage (url: String, hmac: ByteArray, payloadData: String):
        HttpPostMessage(""), KoinComponent{
    private var serverUrl: String = url

    private val hmacData: ByteArray = hmac
    private val reportPayload: String = payloadData
    private val context: Context by inject()

    override fun getContentType(): String = "application/json"

    override fun getPostData(): ByteArray {
        LanriLorLog.debug(TAG, "Post data on $serverUrl for compliance reporting: $reportPayload")
        return reportPayload.toByteArray()
    }

    override fun getServerAddress(): HttpServerConnection {
        serverUrl = when{
            serverUrl.startsWith("http") || serverUrl.startsWith("https") -> serverUrl
            else -> "https://${serverUrl}"
        }
        return HttpServerConnection.parse(serverUrl, true)
    }

    override fun send() {
            try {
                // Builds the header from the HMAC token, this app's package name and the udid
                // string from Koin, and sets it before super.send().
                setHMACHeader(HMACHeader(hmacData, context.packageName, get<String>(named("udid"))))
                super.send()
            } catch (urlError: MalformedURLException) {
                LanriLorLog.error("Error sending report to console", urlError)
            }
    }

    companion object {
        private const val TAG = "ComplianceRepMsg"
    }
}
