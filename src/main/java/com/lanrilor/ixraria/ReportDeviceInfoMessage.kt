package com.lanrilor.ixraria

import android.content.Context
import com.lanrilor.net.HttpPostMessage
import com.lanrilor.net.ServerAddress

/**
 * Posts the device information payload to the compliance partner's reporting URL.
 */
open class ReportDeviceInfoMessage(
    private val url: String,
    private val payload: String,
    private val body: ByteArray,
    val context: Context
) : HttpPostMessage("") {

    override fun getContentType(): String = "application/json"

    override fun getPostData(): ByteArray = payload.toByteArray()

    override fun getServerAddress(): ServerAddress = ServerAddress.parse(url, false)

    fun getResponseBody(): String = String(serverResponse ?: ByteArray(0))

    fun isSuccessful(): Boolean = responseStatusCode in 200..299
}
