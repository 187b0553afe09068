package com.lanrilor.feature.payloadvalidation

import android.util.Base64
import com.lanrilor.crypto.openssl.OpenSslCipher
import java.math.BigInteger
import java.util.Date
import javax.security.auth.x500.X500Principal
import org.bouncycastle.asn1.x509.AccessDescription
import org.bouncycastle.asn1.x509.AuthorityInformationAccess
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.cms.CMSProcessableByteArray
import org.bouncycastle.cms.CMSSignedDataGenerator
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import stubs.console.CertificateIssuer
import stubs.ocsp.OcspResponderStandIn

/**
 * The remote feature configuration job: a payload signed by the feature module's certificate
 * (issued by the root, checked with the OCSP responder stand-in on loopback) yields its text;
 * a payload signed under another name, or by a signer the root did not issue, is refused.
 */
@RunWith(RobolectricTestRunner::class)
class ConfigValidatorTest {
    private lateinit var responder: OcspResponderStandIn

    @Before
    fun setUp() {
        // Port 0 lets the responder take any free port; its url is written into each certificate.
        responder = OcspResponderStandIn().start(0)
        startKoin { modules(module { single { OpenSslCipher.getInstance() } }) }
    }

    @After
    fun tearDown() {
        stopKoin()
        responder.stop()
    }

    @Test
    fun onlyThePayloadOfTheFeatureModuleSignerIsAccepted() {
        val root = CertificateIssuer.getCaCertificate()
        val payload = "{\"features\":{}}"

        // The expected name is passed without the "CN=" prefix used in the certificate subject.
        val accepted = ConfigValidator().validatePayload(sign(payload, "CN=SDK Feature Module", true), "SDK Feature Module", root)
        assertEquals(0, accepted.errorCode)
        assertEquals(payload, accepted.content)

        val otherName = ConfigValidator().validatePayload(sign(payload, "CN=Other Module", true), "SDK Feature Module", root)
        assertEquals(3, otherName.errorCode)

        val otherIssuer = ConfigValidator().validatePayload(sign(payload, "CN=SDK Feature Module", false), "SDK Feature Module", root)
        assertEquals(4, otherIssuer.errorCode)
    }

    /** CMS SignedData over the content, by a new key whose certificate the root (or the key itself) issued. */
    private fun sign(content: String, subject: String, issuedByRoot: Boolean): String {
        val keys = CertificateIssuer.newKeyPair()
        // When not issued by the root, the certificate is self-issued: its issuer name is the
        // subject and it is signed with the new key itself.
        val issuerKey = if (issuedByRoot) CertificateIssuer.getCaKeys().private else keys.private
        val issuer = if (issuedByRoot) CertificateIssuer.getCaCertificate().subjectX500Principal else X500Principal(subject)
        val now = System.currentTimeMillis()
        // Serial from the current time; valid from one minute before now to one day (86,400,000
        // ms) after, so it is valid during the test.
        val builder = JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(now), Date(now - 60_000), Date(now + 86_400_000),
            X500Principal(subject), keys.public)
        // A non-critical authority information access extension pointing OCSP checks at the
        // loopback responder.
        builder.addExtension(Extension.authorityInfoAccess, false, AuthorityInformationAccess(
            AccessDescription(AccessDescription.id_ad_ocsp, GeneralName(GeneralName.uniformResourceIdentifier, responder.url))))
        val certificate = JcaX509CertificateConverter().getCertificate(builder.build(JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)))

        val generator = CMSSignedDataGenerator()
        // The signer info uses the new key and its certificate, and that certificate is added to
        // the signed data.
        generator.addSignerInfoGenerator(JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", keys.private, certificate))
        generator.addCertificate(JcaX509CertificateHolder(certificate))
        // true encapsulates the content, so the payload travels inside the signed data and can
        // come back as accepted.content.
        val signed = generator.generate(CMSProcessableByteArray(content.toByteArray()), true)
        // NO_WRAP gives one line of Base64 with no line breaks.
        return Base64.encodeToString(signed.encoded, Base64.NO_WRAP)
    }
}
