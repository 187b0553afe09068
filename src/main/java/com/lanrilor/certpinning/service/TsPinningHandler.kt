/*
 * Fetches the pinned-key settings for one host from the trust service at state.currentHost and
 * persists the first entry with source AUTODISCOVERY. A newly stored pin yields true, and
 * otherwise the result is state.isStrictMode as AdPinningHandler left it. A malformed URL is
 * logged and treated the same as no new pin.
 */
package com.lanrilor.certpinning.service

import android.util.Log
import androidx.annotation.VisibleForTesting
import com.lanrilor.certpinning.PinningState
import com.lanrilor.storage.entity.PinSource
import org.koin.core.parameter.parametersOf
import org.koin.java.KoinJavaComponent
import java.net.MalformedURLException

internal class TsPinningHandler (private val host: String, nextHandler: TrustCondition?) : TrustCondition(nextHandler) {

    @VisibleForTesting
    private fun createMessage( host: String,state:PinningState): TSPinnedPublicKeyMessage {
        // currentHost was set by TrustServiceDsHandler, which runs before this handler in the
        // chain built by SslPinningTrustService.
        return KoinJavaComponent.get(TSPinnedPublicKeyMessage::class.java) { parametersOf(state.currentHost, host) }
    }

    override fun matches(state:PinningState): Boolean {
        var newPin = false

        try {
            val message = createMessage(host,state)
            message.send()

            if (message.responseStatusCode== 200 && message.settings != null) {
                newPin = state.persist(host, message.settings?.entries?.firstOrNull(), PinSource.AUTODISCOVERY)
            }
        } catch (e: MalformedURLException) {
            Log.e("TSHandler", "handle: invalid TS url", e)
        }

        if(newPin){
            return true
        }else{
            return state.isStrictMode
        }
    }
}
