/*
 * Checks an OcspRevocationChecker against an OcspResponderStandIn that is started before and
 * stopped after each test. The single test checks the same two-certificate chain twice. First the
 * leaf is not revoked, and the answer must verify with its nonce and allow use. After
 * responder.revoke, the status changes and use is refused. The final request count of 2 shows that
 * the second check went back to the responder rather than reusing the first answer.
 */
package com.lanrilor.revocationcheck

import com.lanrilor.crypto.openssl.OpenSslCipher
import com.lanrilor.util.CertificateUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.console.CertificateIssuer
import stubs.ocsp.OcspResponderStandIn

/**
 * The OCSP revocation job: the checker RevocationCheckManager builds asks the responder (the
 * stand-in on loopback) about a console-issued certificate, and refuses it once it is revoked.
 */
@RunWith(RobolectricTestRunner::class)
class OcspRevocationCheckerTest {
    private lateinit var responder: OcspResponderStandIn

    @Before
    fun startResponder() {
        // Port 0 lets the system pick a free port; responder.url carries the port actually chosen,
        // which the config below uses.
        responder = OcspResponderStandIn().start(0)
    }

    @After
    fun stopResponder() {
        responder.stop()
    }

    @Test
    fun goodThenRevokedCertificate() {
        val ca = CertificateIssuer.getCaCertificate()
        val leaf = CertificateIssuer.issue("CN=device user", CertificateIssuer.newKeyPair())
        val checker = OcspRevocationChecker({ listOf(ca) }, OpenSslCipher.getInstance(), CertificateUtils())
        checker.setConfig(
            OcspConfig.Builder()
                .setEnabled(OcspConfig.USAGE_1)
                .setUrl(responder.url)
                .setUseAia(OcspConfig.PROTOCOL_0)
                .setType(1)
                .setEnforceNonce(OcspConfig.FLAG_ON)
                .setStrictness(OcspConfig.STRICTNESS_1)
                .build()
        )

        val good = checker.check(arrayOf(leaf, ca), null)
        assertEquals(0, good.status)
        assertTrue(good.verified && good.nonceVerified)
        assertTrue(good.usagePolicy.allowUsage)

        responder.revoke(leaf.serialNumber)
        val revoked = checker.check(arrayOf(leaf, ca), null)
        assertEquals(1, revoked.status)
        assertFalse(revoked.usagePolicy.allowUsage)
        assertEquals(2, responder.requestCount)
    }
}
