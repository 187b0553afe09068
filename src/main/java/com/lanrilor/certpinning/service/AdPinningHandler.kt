/*
 * Handles the auto-discovery step of a pinning handler chain by asking the auto-discovery service
 * for the host's pinned keys. On a 200 response with keys, it turns strict mode on and persists
 * the first key entry with source AUTODISCOVERY. If persist reports no new pin, or the request
 * does not succeed, control passes to parent.
 */
package com.lanrilor.certpinning.service

import androidx.annotation.VisibleForTesting
import com.lanrilor.certpinning.PinningState
import com.lanrilor.storage.entity.PinSource
import com.lanrilor.util.LanriLorLog
import org.koin.core.parameter.parametersOf
import org.koin.java.KoinJavaComponent
import java.net.MalformedURLException

/*
Handle auto discovery case.
if host name equal to service uri's host name, use AD service.
 */
internal class AdPinningHandler(private val host: String, nextHandler: TrustCondition?) : TrustCondition(nextHandler) {

    @VisibleForTesting
    private fun createMessage(host: String): ADPinnedPublicKeyMessage {
        return KoinJavaComponent.get(ADPinnedPublicKeyMessage::class.java) { parametersOf(host) }
    }

    override fun matches(state: PinningState): Boolean {
        // Strict mode is reset first, so later handlers see false unless this request succeeds.
        state.isStrictMode = false

        try {
            val message =  createMessage(host)
            message.send()
            if (message.responseStatusCode== 200 && message.pinnedKeys != null) {
                state.isStrictMode = true
                val newPin = state.persist(host, message.pinnedKeys?.entries?.firstOrNull(), PinSource.AUTODISCOVERY)
                return if (!newPin) {
                    parent.matches(state)
                } else {
                    true
                }
            } else {
                LanriLorLog.warning(
                    TAG, "auto discovery was inaccessible, http status=" + message.responseStatusCode)
            }
        } catch (e: MalformedURLException) {
            // A malformed URL is rethrown unchecked instead of passing to the next handler.
            throw RuntimeException(e)
        }

        return parent.matches(state)
    }

    companion object {
        private const val TAG = "ADPinnedPublicKeyHandler"
    }
}
