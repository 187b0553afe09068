package com.lanrilor.ixraria

import android.content.Context
import com.lanrilor.core.LanriLorDevice
import com.lanrilor.net.HMACHeader
import com.lanrilor.net.HttpPostMessage
import com.lanrilor.net.HttpServerConnection

/**
 * Posts the device information payload for conditional access to the partner's reporting URL,
 * signed with the app's HMAC token.
 */
class ReportDeviceInfoMessage(
    private val reportUrl: String,
    private val payload: String,
    private val hmac: ByteArray,
    private val context: Context,
) : HttpPostMessage("") {

    override fun getContentType(): String = IxraRiaMediaTypes.JSON_MEDIA_TYPE

    override fun getPostData(): ByteArray = payload.toByteArray(Charsets.UTF_8)

    override fun getServerAddress(): HttpServerConnection = HttpServerConnection.parse(reportUrl, true)

    fun isSuccessful(): Boolean = responseStatusCode in 200..299

    override fun send() {
        setHMACHeader(HMACHeader(hmac, context.packageName, LanriLorDevice.getAwDeviceUid(context)))
        super.send()
    }
}
