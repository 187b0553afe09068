package com.lanrilor.util

import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.SignatureException
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.crypto.IllegalBlockSizeException

/**
 * Utility class to validate certificates
 */
internal object CertificateChainValidator {
    private const val TAG = "CertUtils"

    /**
     * This method determines if the given cert chain is trusted by the provided trust store,
     * either because one of its certs is in the store or because the last cert's issuer is.
     * @param chain Array of certs in the chain
     * @param trustedCerts List of certs in the trust store
     * @return true if trusted, false otherwise
     */
    @JvmStatic
    fun isTrusted(chain: Array<X509Certificate>, trustedCerts: List<X509Certificate>): Boolean {
        // Expects a non-empty chain, since an empty array throws here before validation.
        val name = chain[0].subjectX500Principal.name
        LanriLorLog.debug(
            TAG, "isTrusted called for $name with chain length: ${chain.size}"
        )

        val certUtils = CertificateUtils()
        // The chain must be internally valid before any trust-store match is considered.
        if (!certUtils.isChainValid(chain)) {
            LanriLorLog.debug(TAG, "$name is not trusted")
            return false
        }
        if (!certUtils.areIssuersCertificateAuthorities(chain)) {
            LanriLorLog.debug(TAG, "$name is not trusted")
            return false
        }

        //check if any of the certs in the original chain match the issuers present in the trust store
        for (i in chain.indices.reversed()) {
            val cert = chain[i]

            for (trustedCert in trustedCerts) {
                // Certs are compared by their signature bytes, not by object identity or subject
                // name.
                if (cert.signature.contentEquals(trustedCert.signature)) {
                    LanriLorLog.debug(TAG, "Cert in provided chain found in trust store. Cert chain is valid.")
                    return true
                }
            }
        }

        //check if the issuer of the last cert in the chain matches any of the certs present in the trust store
        val endEntity = chain[chain.size - 1]

        for (cert in trustedCerts) {
            // A name match alone is not enough, and the signature must verify with that store
            // cert's public key.
            if (endEntity.issuerX500Principal == cert.subjectX500Principal) {
                try {
                    endEntity.verify(cert.publicKey)
                    LanriLorLog.debug(TAG, "Issuer found for: $name in trust store. Cert chain is trusted.")
                    return true // If we got this far without an exception, then the cert is valid.
                } catch (e: Exception) {
                    // Expected verification failures move on to the next candidate with the same
                    // subject, so several certs sharing one name are all tried.
                    when (e) {
                        is SignatureException,
                        is CertificateException,
                        is NoSuchAlgorithmException,
                        is InvalidKeyException,
                        is NoSuchProviderException -> {
                            //typical exceptions that we may encounter.
                            LanriLorLog.debug(
                                TAG,
                                "Issuer name matched, but not signature. " +
                                        "Continuing to check for right issuer"
                            )
                            continue
                        }
                        is IllegalBlockSizeException -> {
                            LanriLorLog.debug(
                                TAG,
                                "Issuer found, but signature verification failed"
                            )
                            continue
                        }
                        else -> {
                            // Unexpected exceptions propagate to the caller instead of being
                            // reported as untrusted.
                            throw e
                        }
                    }
                }
            }
        }

        LanriLorLog.debug(TAG, "$name is not trusted")
        return false
    }
}
