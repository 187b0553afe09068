/*
 * Sends an HTTP GET to the given URL with chain-depth certificate pinning and keeps a usable reply
 * for the caller to read after send. A reply counts only with status 200 and bytes for which
 * isNullOrAllZero is false; the body is then decoded as UTF-8 and scriptReceived is set.
 */
package com.lanrilor.core.security.cdd

import com.lanrilor.certpinning.TrustSpecs
import com.lanrilor.net.HttpGetMessage
import com.lanrilor.net.ServerAddress
import com.lanrilor.util.LanriLorLog
import com.lanrilor.util.isNullOrAllZero

private const val TAG = "DynCompromiseDetection"

class CddNetworkMessage(private val url: String): HttpGetMessage("") {

    /**
     * Stays null until onResponse accepts a body, so check scriptReceived before reading it.
     */
    var responseScript: String? = null
        private set
    var scriptReceived = false
        private set

    override fun getServerAddress(): ServerAddress {
        return ServerAddress.parse(url, false)
    }

    override fun getTrustSpecs(): TrustSpecs {
        return TrustSpecs.PinTrustSpecs(TrustSpecs.Depth.CHAIN, true)
    }

    override fun onResponse(bytes: ByteArray?) {
        LanriLorLog.info(TAG, "Response code: $responseStatusCode")
        if ((responseStatusCode == 200) && !bytes.isNullOrAllZero()) {
            responseScript = String(bytes!!, Charsets.UTF_8)
            LanriLorLog.info(TAG, "Dyn compromise detection script: $responseScript")
            scriptReceived = true
        }
    }
}
