/*
 * Checks pinning against the device service server named by the state's service URI and refreshes
 * pinned keys from it. matches builds an HMAC header from the given bytes, the package name and
 * the device uid, then sends a DSPinnedPublicKeyMessage obtained from Koin. A 304 passes with pins
 * unchanged. A 200 that carries keys syncs them into the state and returns that result. Any other
 * status fails.
 */
package com.lanrilor.certpinning.service

import android.content.Context
import com.lanrilor.certpinning.PinningState
import com.lanrilor.core.LanriLorDevice
import com.lanrilor.net.HMACHeader
import com.lanrilor.util.LanriLorLog
import org.koin.core.parameter.parametersOf
import org.koin.java.KoinJavaComponent
import java.net.HttpURLConnection
import java.net.MalformedURLException

/*
Handle DS(device service server) cases.
 */
class DsPinningHandler(private val context: Context,
                       private val hmac: ByteArray): TrustCondition(null) {

    private fun createMessage(awHost: String, header: HMACHeader): DSPinnedPublicKeyMessage {
        // Koin builds the message and receives the host and header as construction parameters.
        return KoinJavaComponent.get(DSPinnedPublicKeyMessage::class.java) { parametersOf(awHost, header) }
    }

    override fun matches(state:PinningState): Boolean {
        //Return immediately if there's no service uri

        val awHost = state.serviceUri?.host ?: return false
        val header = HMACHeader.Builder()
            .withData(hmac)
            .withGroupId(context.packageName)
            .withField2(LanriLorDevice.getAwDeviceUid(context))
            .build()

        val message =  createMessage(awHost, header)
        try {
            message.send()

            when (message.responseStatusCode) {
                HttpURLConnection.HTTP_NOT_MODIFIED -> {
                    LanriLorLog.debug("CertPinning", "DS cert pinning no changes to detected response 304")
                    return true
                }
                HttpURLConnection.HTTP_OK -> {
                    // A 200 response whose pinnedKeys is null falls through to the final false.
                    message.pinnedKeys?.let {
                        return state.syncPins(it)
                    }
                }
                else ->{
                    LanriLorLog.debug("CertPinning", "fetch From DS HTTP status code: " + message.responseStatusCode)
                    return false
                }

            }
        } catch (e: MalformedURLException) {
            // A malformed URL is rethrown unchecked, so it reaches the caller instead of yielding
            // false.
            throw RuntimeException(e)
        }
        return false
    }


}
