package com.lanrilor.ixraria

import android.content.Context
import com.lanrilor.net.HttpPostMessage
import com.lanrilor.net.ServerAddress

/**
 * Asks the console's compliance-partner configuration URL for the configuration of one partner
 * type, posting the SDK's request context as the body.
 */
open class FetchConfigurationMessage(
    private val url: String,
    private val partnerType: String,
    private val body: ByteArray,
    val context: Context
) : HttpPostMessage("") {

    override fun getContentType(): String = "application/json"

    override fun getPostData(): ByteArray = body

    override fun getServerAddress(): ServerAddress =
        ServerAddress.parse(url + (if (url.contains('?')) "&" else "?") + "partnerType=" + partnerType, false)

    fun getResponseBody(): String = String(serverResponse ?: ByteArray(0))

    fun isSuccessful(): Boolean = responseStatusCode in 200..299
}
