/*
 * Contract for a per-role checker: it receives its config, then checks a chain, optionally given
 * the previously stored response.
 */
package com.lanrilor.revocationcheck

import java.security.cert.X509Certificate

interface RevocationChecker {
    @Throws(CheckerInitializationException::class, EmptyCertificateChainException::class)
    fun check(chain: Array<X509Certificate>, previousResponse: RevocationCheckResponse? = null): RevocationCheckResponse
    fun setConfig(config: OcspConfig)
}
