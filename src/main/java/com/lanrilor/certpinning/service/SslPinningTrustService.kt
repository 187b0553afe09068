/*
 * Decides which pinning source to query for a host and runs the matching handler chain against the
 * shared PinningState. Auto-discovery hosts go through the auto-discovery handler, then the trust
 * service DS lookup, then the trust service pin fetch. These are hosts stored with source
 * AUTODISCOVERY or equal to the service URI host. Every other host triggers a single device
 * service fetch. The context must also be an SSLPinningContext, because it is cast on
 * construction.
 */
package com.lanrilor.certpinning.service

import android.content.Context
import androidx.annotation.WorkerThread
import com.lanrilor.certpinning.PinningState
import com.lanrilor.certpinning.SSLPinningContext
import com.lanrilor.certpinning.hostpinning.CertPinRepository
import com.lanrilor.storage.entity.PinSource
import com.lanrilor.util.LanriLorLog
import com.lanrilor.util.isNullOrAllZero
import org.koin.java.KoinJavaComponent

/*
Service entry point for SSL pinning.
*/
internal class SslPinningTrustService(private val context:Context, private val state: PinningState) {
    private val pinningContext: SSLPinningContext = context as SSLPinningContext
    private val repository: CertPinRepository = KoinJavaComponent.get(CertPinRepository::class.java)
    private fun createAdHandler(host: String) : TrustCondition {
        // The chain is nested inner-first: AdPinningHandler leads to TrustServiceDsHandler, which
        // leads to TsPinningHandler, and TsPinningHandler gets no next handler.
        return AdPinningHandler(host, TrustServiceDsHandler(TsPinningHandler(host, null)))
    }

    private fun createDsHandler(): TrustCondition {
        return DsPinningHandler(context, pinningContext.getAppHmac())
    }

    private fun isAutoDiscoveryHost(host: String):Boolean {
        //Check if it exists in AD pinning.
        val pinnings =  repository.findByHostname(host)
        //Check if it match the serviceUri
        val uri = state.serviceUri

        // Host comparison ignores case, so Example.com matches example.com.
        return pinnings?.pinSource == PinSource.AUTODISCOVERY ||
                host.equals(uri?.host, ignoreCase = true)
    }
    @WorkerThread
    fun checkAdPinning(host: String? = null): Boolean {
        // Without an explicit host the service URI host is used, and with neither, false is
        // returned before any request.
        val pinningHost = host ?: state.serviceUri?.host ?: return false
        val result =  this.createAdHandler(pinningHost).matches(state)

        LanriLorLog.info(TAG, "fetching from AD pinning result = $result")

        return result
    }
    @WorkerThread
    fun checkDsPinning(): Boolean {
        // The DS fetch runs only when there is a service URI and isNullOrAllZero is false for the
        // app HMAC.
        val sync = state.serviceUri != null
               && !pinningContext.getAppHmac().isNullOrAllZero()

        val result =  if (sync) {
            createDsHandler().matches(state)
        } else{
            false
        }

        LanriLorLog.info(TAG, "fetching from DS pinning result = $result")
        return result
    }
    @WorkerThread
    fun checkPinning(host: String) {
        val hostIsAD = isAutoDiscoveryHost(host)
        if (hostIsAD) {
            checkAdPinning(host)
        } else {
            checkDsPinning()
        }
    }

    companion object {
        private const val TAG = "SSLPinningTrustService"
    }
}
