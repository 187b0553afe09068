/*
 * Wraps another HttpPostMessage so that, when a SecureChannel built from the config reports
 * enabled, its post data is encrypted under the envelope key and sent to the secure channel URL;
 * otherwise the wrapped message's data and address pass through unchanged. The V3 flag is read
 * once at construction and only adds an Accept header listing every version. Responses with status
 * 200 and a non-empty body are decoded using the version named in the response Content-Type before
 * reaching the wrapped message's onResponse; all other responses are forwarded raw.
 */
package com.lanrilor.net.securechannel

import android.app.Application
import com.lanrilor.net.HttpPostMessage
import com.lanrilor.net.ServerAddress
import com.lanrilor.sdk.configuration.ConfigurationProvider
import com.lanrilor.util.LanriLorLog
import java.net.HttpURLConnection

private const val logTag = "AWSecureMsg"

/**
 * Wraps a message and sends it through the secure channel when a valid secure channel configuration is present.
 */
open class SecureMessage(
    config: SecureChannelManager?,
    private val unsecureMessage: HttpPostMessage
) : HttpPostMessage(config?.userAgent ?: "") {

    private var customHttpHeaders: Map<String, String>? = null
    /**
     * Stays "Unassigned" when the wrapped message does not implement SecureChannelMessage, and that value is
     * then used as the envelope key.
     */
    private var envelopKey: String = "Unassigned"
    private val secureChannelConfig: SecureChannelManager = config ?: SecureChannel()
    private var secureChannelV3Enabled: Boolean = false
    private var negotiatedVersion: ISecureChannel.Version = ISecureChannel.Version.V2

    init {
        // The Application registered in Koin must also be a ConfigurationProvider, or this cast
        // throws and construction fails.
        val configurationProvider = org.koin.java.KoinJavaComponent.get<Application>(Application::class.java) as ConfigurationProvider
        // A missing flag or null flags object leaves V3 off.
        secureChannelV3Enabled = configurationProvider.flags?.getBoolean("allowSecureChannelVersionV3") ?: false
        LanriLorLog.info(logTag, "Support Secure Channel V3 $secureChannelV3Enabled")

        if (unsecureMessage is SecureChannelMessage) {
            envelopKey = unsecureMessage.endpointName
        } else {
            LanriLorLog.error(logTag, "$this does not implement Securable!")
        }
    }

    fun setCustomHttpHeaders(headers: Map<String, String>?) {
        customHttpHeaders = headers
    }

    override fun getConnectionTimeout(): Int {
        return 300000
    }

    override fun getContentType(): String {
        return unsecureMessage.contentType
    }

    override fun getCustomHttpHeaders(): Map<String, String> {
        // Headers set through setCustomHttpHeaders replace the parent's entirely; the copy keeps
        // the added Accept entry out of the caller's map.
        val overrides = (customHttpHeaders ?: super.getCustomHttpHeaders())!!
        val headers = HashMap(overrides)
        if (secureChannelV3Enabled) {
            headers["Accept"] = ISecureChannel.Version.ALL.value
        }
        return headers.toMap()
    }

    override fun getPostData(): ByteArray? {
        // A failed encryption also returns null, just as when the wrapped message has no data.
        val rawPostData = unsecureMessage.postData?: return null
        val secureChannel = SecureChannel(secureChannelConfig)
        return if (!secureChannel.isEnabled()) rawPostData
        else {
            try {
                secureChannel.encryptMessage(envelopKey, rawPostData)
            } catch (e: Exception) {
                LanriLorLog.error(logTag, "Could not able to envelop the message")
                null
            }
        }
    }

    override fun getServerAddress(): ServerAddress {
        return if (!SecureChannel(secureChannelConfig).isEnabled()) {
            LanriLorLog.warn(logTag, "getServerAddress: Missing valid Secure Channel config")
            unsecureMessage.serverAddress
        } else {
            ServerAddress.parse(secureChannelConfig.secureChannelUrl, false)
        }
    }

    override fun getSoTimeout(): Int {
        return 300000
    }

    override fun onResponse(bytes: ByteArray) {
        // Error statuses and empty bodies skip decryption.
        val statusOK = bytes.isNotEmpty() && responseStatusCode == HttpURLConnection.HTTP_OK
        val secureChannel = SecureChannel(secureChannelConfig)
        if (!secureChannel.isEnabled() || !statusOK) {
            unsecureMessage.onResponse(bytes)
        } else {
            LanriLorLog.info(logTag, "getHeaderValue " + getHeaderValue("Content-Type"))
            // Only a trimmed Content-Type value exactly equal to "application/octet-stream;
            // version=3" selects V3; any other value, or no header, gives V2.
            negotiatedVersion = ISecureChannel.Version.fromVersionHeader(getHeaderValue("Content-Type"))
            unsecureMessage.onResponse(secureChannel.decodeMessage(bytes, negotiatedVersion))
        }
    }

    override fun toString(): String {
        return unsecureMessage.toString()
    }
}
