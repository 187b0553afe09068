package stubs.console;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

/**
 * STAND-IN part of the console (and of the OCSP responder): a certificate authority made at
 * start, which issues the user certificates the console hands out (as PKCS#12) and the TLS
 * certificate the stand-ins serve.
 */
public final class CertificateIssuer
{
    private static final AtomicLong SERIALS = new AtomicLong(System.currentTimeMillis());
    private static volatile KeyPair caKeys;
    private static volatile X509Certificate caCertificate;

    private CertificateIssuer()
    {
    }

    public static synchronized X509Certificate getCaCertificate() throws Exception
    {
        if (caCertificate == null)
        {
            caKeys = newKeyPair();
            X500Name name = new X500Name("CN=Console Stand-in CA");
            caCertificate = build(name, name, caKeys, caKeys, true);
        }
        return caCertificate;
    }

    public static KeyPair getCaKeys() throws Exception
    {
        getCaCertificate();
        return caKeys;
    }

    public static KeyPair newKeyPair() throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /** A certificate for the subject, signed by the stand-in CA. */
    public static X509Certificate issue(String subject, KeyPair subjectKeys) throws Exception
    {
        X509Certificate ca = getCaCertificate();
        return build(new X500Name(ca.getSubjectX500Principal().getName()), new X500Name(subject), subjectKeys, caKeys, false);
    }

    /** A server certificate for the loopback host (names "localhost" and 127.0.0.1), signed by the stand-in CA. */
    public static X509Certificate issueServer(KeyPair serverKeys) throws Exception
    {
        X509Certificate ca = getCaCertificate();
        return build(new X500Name(ca.getSubjectX500Principal().getName()), new X500Name("CN=localhost"), serverKeys, caKeys, false,
                new GeneralNames(new GeneralName[] { new GeneralName(GeneralName.dNSName, "localhost"),
                        new GeneralName(GeneralName.iPAddress, "127.0.0.1") }));
    }

    /** A new key and its certificate, as a PKCS#12 store under the alias, sealed with the password. */
    public static byte[] issuePkcs12(String subject, String alias, char[] password) throws Exception
    {
        KeyPair keys = newKeyPair();
        X509Certificate certificate = issue(subject, keys);
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry(alias == null ? "user" : alias, keys.getPrivate(), password,
                new Certificate[] { certificate, getCaCertificate() });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.store(out, password);
        return out.toByteArray();
    }

    private static X509Certificate build(X500Name issuer, X500Name subject, KeyPair subjectKeys, KeyPair issuerKeys, boolean ca)
            throws Exception
    {
        return build(issuer, subject, subjectKeys, issuerKeys, ca, null);
    }

    private static X509Certificate build(X500Name issuer, X500Name subject, KeyPair subjectKeys, KeyPair issuerKeys, boolean ca,
            GeneralNames altNames) throws Exception
    {
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(SERIALS.incrementAndGet()),
                new Date(now - 60_000L), new Date(now + 365L * 24 * 3600 * 1000), subject, subjectKeys.getPublic());
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(ca
                ? KeyUsage.keyCertSign | KeyUsage.cRLSign | KeyUsage.digitalSignature
                : KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
        if (altNames != null)
        {
            builder.addExtension(Extension.subjectAlternativeName, false, altNames);
        }
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(issuerKeys.getPrivate());
        return new JcaX509CertificateConverter().getCertificate(builder.build(signer));
    }
}
