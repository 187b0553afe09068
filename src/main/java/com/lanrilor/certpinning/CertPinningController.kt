/*
 * Implements PinningStore on top of a shared PinningState and SslPinningTrustService. Pinning
 * counts as enabled when CertPinRepository holds pins for the console host, the failure flag lives
 * in the state, and trust managers are built by TrustManagers for a host and spec.
 */
package com.lanrilor.certpinning

import com.lanrilor.certpinning.hostpinning.CertPinRepository
import com.lanrilor.certpinning.service.SslPinningTrustService
import com.lanrilor.util.LanriLorLog
import org.koin.java.KoinJavaComponent
import javax.net.ssl.TrustManager

internal open class CertPinningController(private val state : PinningState, private val trustService: SslPinningTrustService) : PinningStore {
    override fun isEnabled(): Boolean {
        val container = KoinJavaComponent.get(CertPinRepository::class.java)
        return container.getCertPinsByHosts(getCurrentHost()).isNotEmpty()
    }
    override fun getCurrentHost(): String {
        LanriLorLog.debug(TAG, "getConsoleHost() called")
        // The !! throws NullPointerException when no service URI is set, so isEnabled throws then
        // as well.
        return state.serviceUri!!.host
    }

    override fun setState(enabled: Boolean){
        state.isCertPinningFailed = enabled
    }

    override fun clear(){
        // Clears the failure flag and any other state that PinningState keeps.
        state.reset()
    }

    override fun getStoredEnabled(): Boolean? = trustService.checkDsPinning()

    @Synchronized
    override fun isCertPinned() = state.isCertPinningFailed

    override fun getCachedFlag(): Boolean? = trustService.checkAdPinning()

    override fun getTrustManager(
        host: String,
        trustSpecs: TrustSpecs
    ): TrustManager? {
        return TrustManagers.createTrustManager(host, trustSpecs)
    }

    companion object{
        private const val TAG = "CertPinning"
    }
}
