/*
 * Maps trust specs to a trust manager chosen by their source.
 */
package com.lanrilor.certpinning

import javax.net.ssl.TrustManager

object TrustManagers {
    fun createTrustManager(host: String, specs: TrustSpecs): TrustManager? {
        return when (specs.source) {
            // Null means no custom trust manager, leaving default system trust in effect.
            TrustSpecs.Source.SYSTEM -> null
            TrustSpecs.Source.PIN -> PinBasedTrustManager(host, specs).initSystemTrust()
            TrustSpecs.Source.LOCAL_ASSET -> LocalCertificateTrustManager(host, specs).initSystemTrust()
        }
    }
}
