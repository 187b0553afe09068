package com.lanrilor.certpinning.service

import com.lanrilor.certpinning.TrustType
import com.lanrilor.core.Preconditions
import com.lanrilor.net.HttpGetMessage
import com.lanrilor.net.ServerAddress
import com.lanrilor.util.LanriLorLog
import org.json.JSONException
import org.json.JSONObject

/**
 * Requests the SSL pinning settings from the trust service.
 */
class TSPinnedPublicKeyMessage(private var trustServiceUrl: String, private val deviceServiceHost: String) : HttpGetMessage("") {
    var settings: PinnedKeyMap? = null

    override fun getServerAddress(): ServerAddress {
        if (!trustServiceUrl.startsWith("http") && !trustServiceUrl.startsWith("https")) {
            trustServiceUrl = "https://$trustServiceUrl"
        }
        val url = String.format(URL_FORMAT, trustServiceUrl, deviceServiceHost)
        return ServerAddress.parse(url, true)
    }

    override fun getTrustType(): TrustType {
        return TrustType.TRUST_WITH_AW_ROOT
    }

    override fun onResponse(bytes: ByteArray) {
        try {
            val body = String(bytes)

            val json = JSONObject(body)

            settings = PinnedKeyMap(json)
        } catch (e: JSONException) {
            // On unparseable JSON, settings stays null, and TsPinningHandler then treats the reply
            // as giving no pin.
            LanriLorLog.error(TAG, "could not parse trust service response", e)
        }
    }

    init {
        Preconditions.requireNonEmpty(trustServiceUrl)
        Preconditions.requireNonEmpty(deviceServiceHost)
    }

    companion object {
        private const val URL_FORMAT = "%s/SSLPinning/Settings?URL=%s"
        private const val TAG = "TSPinnedPublicKeyMessage"
    }
}
