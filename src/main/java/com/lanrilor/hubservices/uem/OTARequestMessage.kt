/*
 * Sends an HTTP GET to the enrollment server's OTA path and parses the JSON reply into an
 * OTAResponse that holds a token. It signs the message with the enrollment HMAC just before
 * sending. Callers read response after the send.
 */
package com.lanrilor.hubservices.uem

import com.lanrilor.net.HttpGetMessage
import com.lanrilor.net.ServerAddress
import com.lanrilor.util.LanriLorLog
import com.google.gson.Gson
import com.google.gson.JsonParseException

internal class OTARequestMessage(private val enrollmentInfo: EnrollmentInfo) : HttpGetMessage("") {

    data class OTAResponse(private val token: String) {
        fun getTokenString() = token
    }

    private val gson: Gson = Gson()

    var response: OTAResponse? = null
        private set

    override fun getServerAddress(): ServerAddress {
        val address = ServerAddress.forUrl(enrollmentInfo.serverURL, false)
        address.path = otaPath
        return address
    }

    override fun onResponse(data: ByteArray?) {
        // A parse failure is only logged, so response stays null or keeps any earlier value; null
        // data is parsed as an empty string.
        try {
            val text = data?.toString(Charsets.UTF_8) ?: ""
            response = gson.fromJson(text, OTAResponse::class.java)
        } catch (e: JsonParseException) {
            LanriLorLog.error(tag, "Json exception while response", e)
        }

    }

    override fun send() {
        // The header is set right before the base send, so every send carries a fresh HMAC.
        setHMAC(enrollmentInfo)
        super.send()
    }
}
