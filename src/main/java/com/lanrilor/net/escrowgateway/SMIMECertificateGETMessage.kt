/*
 * Sends a GET request for one correlation ID to the given URL, adding a fixed version header and
 * the correlation ID header, and keeps the raw reply body.
 */
package com.lanrilor.net.escrowgateway

import com.lanrilor.net.HttpGetMessage
import com.lanrilor.net.HttpServerConnection
import org.koin.core.KoinComponent

class SMIMECertificateGETMessage(val url: String, val correlationId: String) : HttpGetMessage(""), KoinComponent {

    /**
     * Actual payload returned in raw byte state.
     */
    lateinit var responsePayload: ByteArray

    override fun getCustomHttpHeaders(): MutableMap<String, String> {
        return mutableMapOf(
                "version" to "1",
                "x-correlation-id" to correlationId)
    }

    override fun getServerAddress(): HttpServerConnection {
        return HttpServerConnection.parse(url, false)
    }

    override fun onResponse(payload: ByteArray?) {
        // A null payload leaves responsePayload unset, so reading it then throws
        // UninitializedPropertyAccessException.
        payload?.let {
            responsePayload = it
        }
    }
}
