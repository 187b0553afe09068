package com.lanrilor.ixraria

import android.content.Context
import com.lanrilor.core.LanriLorDevice
import com.lanrilor.net.HMACHeader
import com.lanrilor.net.HttpGetMessage
import com.lanrilor.net.HttpServerConnection

/**
 * Fetches the conditional access configuration of one partner type from the console's
 * configuration URL, signed with the app's HMAC token.
 */
class FetchConfigurationMessage(
    private val configurationUrl: String,
    private val partnerType: String,
    private val hmac: ByteArray,
    private val context: Context,
) : HttpGetMessage("") {

    private var responseBody: String = ""

    override fun getContentType(): String = IxraRiaMediaTypes.JSON_MEDIA_TYPE

    override fun getServerAddress(): HttpServerConnection =
        HttpServerConnection.parse("$configurationUrl?partnerType=$partnerType", true)

    override fun onResponse(response: ByteArray?) {
        super.onResponse(response)
        responseBody = response?.toString(Charsets.UTF_8) ?: ""
    }

    fun getResponseBody(): String = responseBody

    override fun send() {
        setHMACHeader(HMACHeader(hmac, context.packageName, LanriLorDevice.getAwDeviceUid(context)))
        super.send()
    }
}
