/*
 * Carries a fetched certificate under an identifier, either as a single X509Certificate or as a
 * KeyStore. The class is sealed, so a when can cover both cases.
 */
package com.lanrilor.sdk.certificate

import java.security.KeyStore
import java.security.cert.X509Certificate

sealed class CertificateFetchResponse(val identifier: String) {
    class X509CertificateResponse(identifier: String, val certificate: X509Certificate) : CertificateFetchResponse(identifier)
    class KeyStoreResponse(identifier: String, val keyStore: KeyStore) : CertificateFetchResponse(identifier)

}
