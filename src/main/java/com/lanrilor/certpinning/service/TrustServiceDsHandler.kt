/*
 * Asks the trust service for the device service URI that belongs to the service URI host. It
 * stores that URI as state.currentHost and passes on to the next handler, which reads currentHost
 * to address its own request. When the reply is invalid, empty or the text null, the chain stops
 * and the result is state.isStrictMode.
 */
package com.lanrilor.certpinning.service

import android.text.TextUtils
import com.lanrilor.certpinning.PinningState
import org.koin.core.parameter.parametersOf
import org.koin.java.KoinJavaComponent
import java.net.MalformedURLException

internal class TrustServiceDsHandler (nextHandler: TrustCondition?) : TrustCondition(nextHandler) {

    private fun createMessage(state:PinningState): TrustServiceDSMessage {
        val serviceUri = state.serviceUri!!
        return KoinJavaComponent.get(TrustServiceDSMessage::class.java) { parametersOf(serviceUri.host) }
    }

    override fun matches(state:PinningState): Boolean {
        // a valid URI for DS is returned

        val message = createMessage(state)
        try {
            message.send()

            if (message.isValid) {
                val uri = message.uri
                if (!TextUtils.isEmpty(uri) && !uri.equals("null", ignoreCase = true)) {
                    state.currentHost = uri
                    return parent.matches(state)
                }
            }
        } catch (e: MalformedURLException) {
            throw RuntimeException(e)
        }

        return state.isStrictMode
    }
}
