/*
 * Runs an OCSP revocation check over an X.509 chain and collects every finding as errors in a
 * usage policy returned inside a RevocationCheckResponse. check drives the flow: it rejects an
 * empty chain, validateSetup gates on the config, buildCheckChain picks the certificates to send
 * and verifyChain records trust errors. Then either a still-valid previous response is reused, or
 * executeRevocationCheck calls the native routine. Most paths end in buildResponse, and the
 * config!! reads depend on setConfig having been called.
 */
package com.lanrilor.revocationcheck

import android.text.TextUtils
import androidx.annotation.VisibleForTesting
import com.lanrilor.app.ComponentMarker
import com.lanrilor.crypto.openssl.OpenSslCipher
import com.lanrilor.revocationcheck.RevocationCheckResponse.Envelope
import com.lanrilor.util.LanriLorLog
import com.lanrilor.util.CertificateUtils
import java.security.cert.X509Certificate

/**
 * Checks a certificate chain for revocation through the native OCSP call and turns the outcome
 * into a usage policy. setConfig must be called before check, otherwise check throws
 * CheckerInitializationException.
 */
@ComponentMarker
class OcspRevocationChecker(
    private val trustedCerts: (OcspConfig) -> List<X509Certificate>,
    private val openSSLUtil: OpenSslCipher,
    private val certUtils: CertificateUtils
): RevocationChecker {


    /**
     * The reason returned by the native call is compared only to ERROR_NONE here, plus the
     * literals -16 and -15, which equal ERROR_INTERNAL and ERROR_UNAUTHORIZED.
     */
    companion object {
        //Policy
        @JvmField val ERROR_NONE: Int = 0
        @JvmField val ERROR_GENERIC: Int = -1
        @JvmField val ERROR_NETWORK: Int = -2
        @JvmField val ERROR_TIMEOUT: Int = -3
        @JvmField val ERROR_PARSE: Int = -4
        @JvmField val ERROR_NO_RESPONSE: Int = -5
        @JvmField val ERROR_BAD_SIGNATURE: Int = -6
        @JvmField val ERROR_UNKNOWN_CA: Int = -7
        @JvmField val ERROR_EXPIRED: Int = -8
        @JvmField val ERROR_NONCE: Int = -9
        //OCSP
        @JvmField val ERROR_SERVER: Int = -10
        @JvmField val ERROR_REQUEST: Int = -11
        @JvmField val ERROR_CONFIG: Int = -12
        @JvmField val ERROR_UNSUPPORTED: Int = -13
        @JvmField val ERROR_NOT_FOUND: Int = -14
        @JvmField val ERROR_UNAUTHORIZED: Int = -15
        //Internal Errors
        @JvmField val ERROR_INTERNAL: Int = -16

        @JvmField val ERROR_LEVEL_WARNING: Int = 2

        private const val LOG_TAG: String = "OCSPChecker"

        //bits of the flags passed to the native check
        private const val FLAG_NONCE_ENFORCED = 1
        /**
         * Each flag is a distinct power of two, so buildCheckFlags can OR any combination into one
         * Int without overlap.
         */
        private const val FLAG_USE_AIA = 2
        private const val FLAG_LEAF_ONLY = 4
        private const val FLAG_SETTING_SET = 8

    }

    /**
     * Stays null until setConfig is called, and validateSetup throws
     * CheckerInitializationException while it is null; a later setConfig replaces it for all
     * subsequent checks.
     */
    private var config: OcspConfig? = null

    override fun setConfig(config: OcspConfig) {
        this.config = config
    }

    /**
     * A type other than DEFAULT_TYPE (0) selects leaf mode. A one-certificate chain goes to
     * buildPartialChain, and longer chains keep their first two entries, so [leaf, intermediate,
     * root] becomes [leaf, intermediate]. Type 0 passes the whole chain to buildChain. A null
     * result is handled in check.
     */
    private fun buildCheckChain(
        chain: Array<X509Certificate>,
        trustedCerts: List<X509Certificate>
    ): List<X509Certificate>? =
        if (config!!.type != OcspConfig.DEFAULT_TYPE) {
            //leaf only -- we include the CA cert in order to check the revocation status on the leaf
            LanriLorLog.info(LOG_TAG, "Check type : leaf cert")
            if (chain.size < 2) {
                certUtils.buildPartialChain(chain[0], trustedCerts)
            } else {
                listOf(*chain).subList(0, 2)
            }
        } else {
            //whole chain
            LanriLorLog.info(LOG_TAG, "Check type : entire chain")
            certUtils.buildChain(chain, trustedCerts)
        }

    /**
     * A false result makes check return at once with the errors added so far: a disabled config
     * adds none, while useAia 0 with an empty url adds 256.
     */
    @Throws(CheckerInitializationException::class)
    private fun validateSetup(builder: CertificateUsagePolicy.UsagePolicyBuilder): Boolean {
       if (config == null) {
           throw CheckerInitializationException()
       }

        if (!isRevocationEnabled()) {
            LanriLorLog.info(LOG_TAG, "Revocation check not setup/enabled, returning")
            return false
        }

        if (config!!.useAia == OcspConfig.USAGE_0 && TextUtils.isEmpty(config!!.url)) {
            LanriLorLog.info(LOG_TAG, "Revocation check URL not available")
            builder.addError(256)
            return false
        }

        return true
    }

    /**
     * Example: enforceNonce FLAG_ON (1), useAia 1, type 1 and setting 0 give 1|2|4 = 7. The
     * Builder defaults give 2.
     */
    private fun buildCheckFlags(): Int {

        var flags = 0

        if (config!!.enforceNonce == OcspConfig.FLAG_ON) {
            flags = flags or FLAG_NONCE_ENFORCED
        }

        if (config!!.useAia != OcspConfig.PROTOCOL_0) {
            flags = flags or FLAG_USE_AIA
        }

        if (config!!.type == 1) {
            flags = flags or FLAG_LEAF_ONLY
        }

        if (config!!.setting == OcspConfig.SETTING_1) {
            flags = flags or FLAG_SETTING_SET
        }

        return flags
    }

    /**
     * Only enabled == USAGE_1 (1) counts as on, so the Builder default leaves checking off.
     */
    private fun isRevocationEnabled(): Boolean {
        return config!!.enabled == OcspConfig.USAGE_1
    }

    private fun verifyChain(
        chain: Array<X509Certificate>,
        trustedCerts: List<X509Certificate>,
        usagePolicy: CertificateUsagePolicy.UsagePolicyBuilder
    ): Boolean {
        // Records bit 64 but does not stop the check. check ignores the returned Boolean.
        if (!certUtils.isTrusted(chain, trustedCerts)) {
            // isTrusted receives the original chain, not the list made by buildCheckChain.
            usagePolicy.addError(64)
            return false
        }

        return true
    }

    private fun isCachedResponseValid(
        chain: Array<X509Certificate>,
        previousResponse: RevocationCheckResponse
    ): Boolean {
        // A cached response is reused only when it belongs to the same leaf subject and its
        // ttl (valid-until) timestamp, in epoch milliseconds, is still in the future.
        return previousResponse.certSubject == chain[0].subjectDN.name &&
                previousResponse.ttl > System.currentTimeMillis()
    }

    /**
     * The envelope made here is passed to the native call and then returned, so whatever the call
     * records in it reaches applyEnvelopeStatus. Errors derived from the reason go straight onto
     * usagePolicy, which check later tests for 128.
     */
    private fun executeRevocationCheck(
        certSubject: String,
        certChain: List<X509Certificate>,
        trustedCerts: List<X509Certificate>,
        usagePolicy: CertificateUsagePolicy.UsagePolicyBuilder
    ): RevocationCheckResponse.Envelope {
        LanriLorLog.info(LOG_TAG, "executeRevocationCheck() $certSubject")

        val nativeTrustedCerts = CertificateChainAsList(trustedCerts)
        val envelope = Envelope(certSubject)

        val nativeCertChain = CertificateChainAsList(certChain)
        // No url is sent when useAia is USAGE_2 (2) or no url is configured. Otherwise the
        // configured url is sent, even while the AIA flag bit is set.
        val url = if (config!!.useAia == OcspConfig.USAGE_2 || TextUtils.isEmpty(config!!.url)) {
            null
        } else {
            config!!.url
        }

        //start the check
        LanriLorLog.debug(LOG_TAG, "executing ocsp check over: $certSubject")
        val reason =
            openSSLUtil.executeOcspCheck(
                nativeCertChain,
                buildCheckFlags(),
                url,
                envelope,
                nativeTrustedCerts
            )

        // Any non-zero reason adds ERROR_LEVEL_WARNING (2). Reasons -16 and -15 also add 128 and
        // 256, so reason -16 leaves both 2 and 128 recorded.
        if (reason != OcspRevocationChecker.ERROR_NONE) {
            LanriLorLog.warn(LOG_TAG, "Revocation check failed for ${envelope.certSubject} with reason code: $reason")
            usagePolicy.addError(OcspRevocationChecker.ERROR_LEVEL_WARNING)


            when (reason) {
                -16 ->
                    usagePolicy.addError(128)
                -15 ->
                    usagePolicy.addError(256)
            }

        } else {
            LanriLorLog.info(LOG_TAG, "Revocation check result for ${envelope.certSubject}: $reason")
        }

        return envelope
    }

    /**
     * Status 0 can add both 8 (nonce enforced but not verified) and 4 (response not verified).
     * Status 1 adds 32, status 2 adds 16, and any other status adds nothing.
     */
    private fun applyEnvelopeStatus(
        envelope: Envelope,
        usagePolicy: CertificateUsagePolicy.UsagePolicyBuilder
    ) {
        LanriLorLog.info(LOG_TAG, "Revocation Status from Envelope: ${envelope.status}")

        when(envelope.status) {
            0 ->{
                if (config!!.enforceNonce == OcspConfig.FLAG_ON && !envelope.nonceVerified) {
                    LanriLorLog.info(LOG_TAG, "Nonce verification failed")
                    usagePolicy.addError(8)
                }

                if (!envelope.verified) {
                    LanriLorLog.info(LOG_TAG, "Response verification failed")
                    usagePolicy.addError(4)
                }
            }
            1 ->
                usagePolicy.addError(32)
            2 ->
                usagePolicy.addError(16)
        }
    }

    /**
     * The lambda allows usage when the value the builder passes in is ERROR_NONE (0) or strictness
     * is 0. For example, strictness 1 with value 4 denies usage. It reads config!!, so calling it
     * before setConfig throws.
     */
    @VisibleForTesting
    fun buildUsagePolicy(builder: CertificateUsagePolicy.UsagePolicyBuilder): CertificateUsagePolicy {
        return builder.build {
            !(it != OcspRevocationChecker.ERROR_NONE &&
                    config!!.strictness != OcspConfig.USAGE_0)
        }
    }

    /**
     * Checks a certificate chain for revocation using the current config.
     * @param chain The certificate chain to check.
     * @param previousResponse The most recent response from OCSP. This may be null if no prior check has been performed.
     * @return a [RevocationCheckResponse] containing all relevant information to perform the denial logic
     * @exception CheckerInitializationException thrown if no config has been set on the checker.
     * */
    @Throws(CheckerInitializationException::class, EmptyCertificateChainException::class)
    override fun check(chain: Array<X509Certificate>, previousResponse: RevocationCheckResponse?): RevocationCheckResponse {

        LanriLorLog.info(LOG_TAG, "check() called")

        // This check runs before the config check, so an empty chain throws even when no config is
        // set.
        if (chain.isEmpty()) {
            throw EmptyCertificateChainException()
        }

        val subjectDN = chain[0].subjectDN
        val certSubject = subjectDN.name

        // One builder gathers errors from every later step, and each early return still builds the
        // policy from it.
        val usagePolicy = CertificateUsagePolicy.UsagePolicyBuilder()
        if (!validateSetup(usagePolicy)) {
            return buildResponse(
                certSubject = certSubject,
                usagePolicyBuilder = usagePolicy
            )
        }

        val trustedCerts = this.trustedCerts(config!!)
        val certChainForCheck = buildCheckChain(chain, trustedCerts)

        // Without an envelope argument, buildResponse uses a fresh one holding only the subject,
        // together with DEFAULT_TTL.
        if (certChainForCheck.isNullOrEmpty()) {
            //unable to build the chain and verify its root
            usagePolicy.addError(64)
            usagePolicy.addError(1)
            return buildResponse(
                certSubject = certSubject,
                usagePolicyBuilder = usagePolicy
            )
        }

        //verify the chain
        verifyChain(chain, trustedCerts, usagePolicy)

        //if state enforced verify previous check is still in time frame
        val response: RevocationCheckResponse
        // The reused envelope passes through applyEnvelopeStatus again, and the new response
        // records ttl 0.
        if (previousResponse != null && isCachedResponseValid(chain, previousResponse)) {
            LanriLorLog.info(LOG_TAG, "Using cache response for ${previousResponse.certSubject}")
            response = buildResponse(
                certSubject = certSubject,
                ttl = 0,
                envelope = previousResponse.toEnvelope(),
                usagePolicyBuilder = usagePolicy
            )
        } else {

            //execute a check
            val envelope = executeRevocationCheck(
                certSubject = certSubject,
                certChain = certChainForCheck,
                trustedCerts = trustedCerts,
                usagePolicy = usagePolicy
            )

            //with error flag 128 the previous response is kept when the strictness setting allows it
            if (previousResponse != null && usagePolicy.hasError(128)) {

                // Strictness 1 returns the previous response's data, with its error plus 128 and
                // its own allow decision, and skips buildResponse, so the new envelope is never
                // applied. Any other strictness falls through to a response built from the new
                // envelope with config.ttl.
                if (config!!.strictness == OcspConfig.STRICTNESS_1) {
                    val policy = CertificateUsagePolicy.UsagePolicyBuilder()
                        .addError(previousResponse.usagePolicy.error)
                        .addError(128)
                        .build { previousResponse.usagePolicy.allowUsage }

                    return RevocationCheckResponse(
                        certSubject = previousResponse.certSubject,
                        ttl = previousResponse.ttl,
                        revokedAt = previousResponse.revokedAt,
                        status = previousResponse.status,
                        verified = previousResponse.verified,
                        nonceVerified = previousResponse.nonceVerified,
                        usagePolicy = policy
                    )
                }
                //else -- cascade error
            }

            response = buildResponse(
                certSubject = certSubject,
                ttl = config!!.ttl,
                envelope = envelope,
                usagePolicyBuilder = usagePolicy
            )
        }


        return response
    }

    /**
     * Status errors must be added before buildUsagePolicy runs, because the policy is built from
     * whatever errors the builder holds at that moment.
     */
    private fun buildResponse(
        certSubject: String,
        ttl: Int = OcspConfig.DEFAULT_TTL,
        envelope: Envelope = Envelope(certSubject),
        usagePolicyBuilder: CertificateUsagePolicy.UsagePolicyBuilder
    ): RevocationCheckResponse {

        applyEnvelopeStatus(
            envelope,
            usagePolicyBuilder
        )

        val usagePolicy = buildUsagePolicy(usagePolicyBuilder)

        return RevocationCheckResponse(
            envelope = envelope,
            usagePolicy = usagePolicy,
            ttl = ttl
        )
    }
}
