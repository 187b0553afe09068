/*
 * Checks a base64-encoded signed payload against a caller-given root certificate and an expected
 * signer common name, and returns a PayloadValidationResult whose error code marks the first check
 * that failed, or 0 with the content as text. validatePayload decodes the input, verifies the
 * signature through an OpenSslCipher taken from Koin, checks the extracted content and signer
 * certificate, validates the signer against the root, and compares the common name. Only after all
 * of these does it run an OCSP revocation check built by createRevocationChecker. Each failed
 * check returns at once, so the codes fall from 9 toward 0 the further the payload gets.
 */
package com.lanrilor.feature.payloadvalidation

import android.util.Base64
import androidx.annotation.VisibleForTesting
import com.lanrilor.app.ComponentMarker
import com.lanrilor.crypto.keyderivation.SecureBuffers
import com.lanrilor.crypto.openssl.OpenSslCipher
import com.lanrilor.revocationcheck.OcspConfig
import com.lanrilor.revocationcheck.OcspRevocationChecker
import com.lanrilor.util.LanriLorLog
import com.lanrilor.util.CertificateChainValidator
import com.lanrilor.util.CertificateUtils
import java.security.cert.X509Certificate
import org.koin.core.KoinComponent
import org.koin.core.get

@ComponentMarker
class ConfigValidator : KoinComponent {
    companion object {
        private const val TAG = "ConfigValidator"
    }

    /**
     * Called once for each checker built, so every OcspRevocationChecker gets a config from a new
     * builder; the integer settings are passed on as they stand.
     */
    private fun createValidatorConfig(): OcspConfig {
        return OcspConfig.Builder()
            .apply {
                //set custom config
                setEnabled(1)
                setStrictness(2)
                setType(1)
                setUseAia(2)
                setSetting(1)
            }
            .build()
    }



    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun extractCommonName(signedCertSubjectPrincipal: String): String? {
        // Splits on commas only, which suits the RFC 2253 form from X500Principal.name because it
        // puts no spaces after separators; for "CN=host,O=Org" the first entry matches and "host"
        // is returned.
        val attributeArray = signedCertSubjectPrincipal.split(",")
        for(entry in attributeArray) {
            // The match ignores case, so "CN=" and "cn=" both count, and the first matching entry
            // wins.
            if(entry.startsWith("cn", true)) {
                val keyValue = entry.split("=")
                return keyValue[1]
            }
        }
        // A null result means no entry starts with "cn", and validatePayload reports that as a
        // name mismatch (code 3).
        return null
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun createRevocationChecker(rootCertificate: X509Certificate ): OcspRevocationChecker {
        val roots = arrayListOf<X509Certificate>(rootCertificate)
        // the trust store is always just the given root, whatever the config
        val certStores = { _: OcspConfig -> roots }
        // The cipher comes from Koin in the same way validatePayload gets its own.
        val cipher: OpenSslCipher = get()
        return OcspRevocationChecker(certStores, cipher, CertificateUtils())
            .apply {
                setConfig(createValidatorConfig())
            }
    }

    fun validatePayload(encodedPayload: String, signerCertCN: String, rootCertificate: X509Certificate): PayloadValidationResult {
        // Android's Base64.decode throws IllegalArgumentException on malformed input; turning that
        // into null lets the single null check below return code 9.
        val data: ByteArray? = try {
            Base64.decode(encodedPayload, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            LanriLorLog.error(TAG, "unable to base64 decode input data")
            null
        }

        if(data == null) {
            LanriLorLog.warn(TAG, "Base64 decode failed")
            return PayloadValidationResult(9, null)
        }


        val openSslCipher: OpenSslCipher = get()

        // index 0 holds the content, index 1 the signer certificate
        val signedMessage = openSslCipher.verifySignedData(data)
        // A null result means the signature could not be verified, and nothing else is read from
        // it.
        if(signedMessage == null) {
            LanriLorLog.warn(TAG, "Unable to verify signed data")
            return PayloadValidationResult(8, null)
        }


        // A missing or all-zero buffer counts as no content; the casts here and below expect
        // ByteArray values in both slots.
        if(signedMessage[0] == null || SecureBuffers.isAllZero(signedMessage[0] as ByteArray)) {
            LanriLorLog.warn(TAG, "Unable to extract content from the signed message")
            return PayloadValidationResult(7, null)
        }

        if(signedMessage[1] == null || SecureBuffers.isAllZero(signedMessage[1] as ByteArray)) {
            LanriLorLog.warn(TAG, "Unable to extract signed certificate from the signed message")
            return PayloadValidationResult(6, null)
        }

        val signedCertData = signedMessage[1] as ByteArray
        val signedCertCert = CertificateUtils.parseCertificate(signedCertData)
        if(signedCertCert == null) {
            LanriLorLog.warn(TAG, "Unable to create certificate from extracted signed certificate data")
            return PayloadValidationResult(5, null)
        }

        // The chain passed holds only the signer certificate, and the trust list holds only
        // rootCertificate.
        val certChainValidationResult = CertificateChainValidator.isTrusted(arrayOf(signedCertCert), listOf(rootCertificate))
        if(!certChainValidationResult) {
            LanriLorLog.warn(TAG, "Signer certificate chain validation failed")
            return PayloadValidationResult(4, null)
        }


        val signedCertCommonName = extractCommonName(signedCertCert.subjectX500Principal.name)
        // The comparison with signerCertCN is exact and case-sensitive; a certificate with no CN
        // also ends in code 3.
        if(signedCertCommonName != null && signedCertCommonName == signerCertCN) {

            // A new checker is built on every call, with the same root as its only trust store,
            // and it runs only after the chain and name checks pass.
            val ocspValidator = createRevocationChecker(rootCertificate)
            val status = ocspValidator.check(arrayOf(signedCertCert))
            if(!status.usagePolicy.allowUsage) {
                LanriLorLog.warn(TAG, "Revocation check failed")
                return PayloadValidationResult(1, null)
            }

            val contentData= signedMessage[0] as ByteArray
            // String(ByteArray) decodes with the platform default charset, which is UTF-8 on
            // Android.
            val contentDataString = String(contentData)
            return PayloadValidationResult(
                0,
                contentDataString
            )
        }
        else {
            LanriLorLog.warn(TAG, "common name of the signed certificate is not matching")
            return PayloadValidationResult(3, null)
        }
    }
}
