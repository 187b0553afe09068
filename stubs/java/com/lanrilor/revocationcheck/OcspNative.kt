package com.lanrilor.revocationcheck

import com.lanrilor.crypto.openssl.OpenSslCipher

/**
 * STAND-IN for the native OCSP entry point of the crypto library, which the JCA stand-in of
 * OpenSslCipher does not carry: the check itself is [OcspCheck] (BouncyCastle).
 */
internal fun OpenSslCipher.executeOcspCheck(
    chain: CertificateChainAsList,
    flags: Int,
    url: String?,
    envelope: RevocationCheckResponse.Envelope,
    trustedCertificates: CertificateChainAsList
): Int = OcspCheck.execute(chain, flags, url, envelope, trustedCertificates)
