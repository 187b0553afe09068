/*
 * Builds short-lived certificates that differ only in their key usage, an optional extended key
 * usage and their subject alternative names. It checks which key store types X509CertUtil assigns
 * each one and which certificate it picks per type from a mixed list. All certificates share one
 * RSA key pair and issuer name, so only their extensions set them apart.
 */
package cert.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.bradaria.credentialext.KeyStoreType;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

/**
 * An activation stores each delivered certificate in the keystore of the types its key usages,
 * extended key usages and subject alternative names give it, and picks per type the certificate
 * that fits it best.
 */
@RunWith(RobolectricTestRunner.class)
public class X509CertUtilTest {
    /**
     * One pair serves every certificate in the class; the key itself plays no part in the asserts.
     */
    private static final KeyPair KEYS = keys();

    private static KeyPair keys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            // Wraps the checked exception so the static field initialiser can call this method.
            throw new IllegalStateException(e);
        }
    }

    private static X509Certificate certificate(String cn, int keyUsage, KeyPurposeId eku, GeneralName... sans) throws Exception {
        long now = System.currentTimeMillis();
        // The serial is the current time in milliseconds, and validity runs from a minute ago to a
        // day ahead, so the certificate is valid while the test runs.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name("CN=Issuing CA"),
                BigInteger.valueOf(now), new Date(now - 60_000), new Date(now + 86_400_000L), new X500Name("CN=" + cn), KEYS.getPublic());
        // Key usage is marked critical; the extended key usage and alternative names below are
        // not.
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
        if (eku != null) {
            builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(eku));
        }
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(sans));
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(KEYS.getPrivate())));
    }

    private static GeneralName upn(String name) {
        return otherName("1.3.6.1.4.1.311.20.2.3", name);
    }

    private static GeneralName otherName(String oid, String name) {
        ASN1EncodableVector otherName = new ASN1EncodableVector();
        otherName.add(new ASN1ObjectIdentifier(oid));
        // The value is an explicitly tagged [0] UTF8String placed after the OID in a SEQUENCE, the
        // otherName layout of a GeneralName.
        otherName.add(new DERTaggedObject(true, 0, new DERUTF8String(name)));
        return new GeneralName(GeneralName.otherName, new DERSequence(otherName));
    }

    private static GeneralName email(String address) {
        // An rfc822Name entry, the e-mail form of a subject alternative name.
        return new GeneralName(GeneralName.rfc822Name, address);
    }

    @Test
    public void certificatesGoToTheKeystoresTheirUsagesAllow() throws Exception {
        X509Certificate authentication = certificate("Auth", KeyUsage.digitalSignature, KeyPurposeId.id_kp_clientAuth, upn("jane@corp.example"));
        X509Certificate signature = certificate("Sign", KeyUsage.digitalSignature | KeyUsage.nonRepudiation, null, email("jane@corp.example"));
        X509Certificate encryption = certificate("Enc", KeyUsage.keyEncipherment, null, email("jane@corp.example"));

        // The authentication certificate (digitalSignature, clientAuth, an upn name) is expected
        // in AUTHENTICATION and SIGNATURE. The signature one (digitalSignature plus
        // nonRepudiation, an e-mail name) belongs only in SIGNATURE, and the keyEncipherment one
        // only in ENCRYPTION.
        assertEquals(EnumSet.of(KeyStoreType.AUTHENTICATION, KeyStoreType.SIGNATURE), X509CertUtil.getKeyStoreType(authentication));
        assertEquals(Collections.singleton(KeyStoreType.SIGNATURE), X509CertUtil.getKeyStoreType(signature));
        assertEquals(Collections.singleton(KeyStoreType.ENCRYPTION), X509CertUtil.getKeyStoreType(encryption));

        // For SIGNATURE both the signature and the authentication certificates qualify, and the
        // signature one is expected; AUTHENTICATION must be found although its certificate comes
        // last.
        List<X509Certificate> delivered = Arrays.asList(encryption, signature, authentication);
        assertSame(authentication, X509CertUtil.getCertificate(delivered, KeyStoreType.AUTHENTICATION));
        assertSame(signature, X509CertUtil.getCertificate(delivered, KeyStoreType.SIGNATURE));
        assertSame(encryption, X509CertUtil.getCertificate(delivered, KeyStoreType.ENCRYPTION));
    }

    @Test
    public void aUpnAfterAnotherOtherNameStillMakesTheAuthenticationCertificate() throws Exception {
        // The upn comes second among the other names, so the match must look past the first
        // otherName entry.
        X509Certificate authentication = certificate("Auth", KeyUsage.digitalSignature, KeyPurposeId.id_kp_clientAuth,
                otherName("1.3.6.1.4.1.311.25.1", "device-guid"), upn("jane@corp.example"));

        assertSame(authentication, X509CertUtil.getCertificate(Collections.singletonList(authentication), KeyStoreType.AUTHENTICATION));
    }
}
