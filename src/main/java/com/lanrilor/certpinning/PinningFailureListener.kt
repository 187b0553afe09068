/*
 * Callbacks that BaseTrustManager uses to store and record pinning failures, mark hosts trusted
 * after a pin match, and flush pending failures.
 */
package com.lanrilor.certpinning

import java.security.cert.X509Certificate

internal interface PinningFailureListener {
    fun recordFailure(host: String, trustSpecs: TrustSpecs, serverCACert: X509Certificate)
    fun storeFailure(
        sslPinningFailureHostRecord: SSLPinningFailureHostRecord,
        trustSpecs: TrustSpecs,
        serverCACert: X509Certificate
    )
    fun  markHostTrusted(hostname : String)
    fun reportPendingFailures(shouldDelete: Boolean)
}
