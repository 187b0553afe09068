/*
 * Declares the library-internal contract for reading and changing certificate pinning state and
 * for getting a trust manager for a host.
 */
package com.lanrilor.certpinning

import androidx.annotation.RestrictTo
import javax.net.ssl.TrustManager

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal interface PinningStore {

    fun isCertPinned(): Boolean

    fun getCachedFlag() : Boolean?

    fun getStoredEnabled() : Boolean?

    fun getCurrentHost() : String

    fun isEnabled() : Boolean

    fun setState(state: Boolean)

    fun clear()

    fun getTrustManager(host: String, trustSpecs: TrustSpecs): TrustManager?
}
