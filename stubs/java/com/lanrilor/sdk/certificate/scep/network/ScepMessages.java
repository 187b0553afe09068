// Stand-in for the SCEP client library (libscep, not available): builds and opens SCEP
// pkiMessages (RFC 8894) with BouncyCastle. Used by the SCEPEnrollment stand-in and by the SCEP
// CA stand-in.
package com.lanrilor.sdk.certificate.scep.network;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

public final class ScepMessages {
    public static final String MESSAGE_TYPE_CERT_REP = "3";
    public static final String MESSAGE_TYPE_PKCS_REQ = "19";
    public static final String MESSAGE_TYPE_CERT_POLL = "20";
    public static final String STATUS_SUCCESS = "0";
    public static final String STATUS_FAILURE = "2";
    public static final String STATUS_PENDING = "3";

    static final ASN1ObjectIdentifier MESSAGE_TYPE = new ASN1ObjectIdentifier("2.16.840.1.113733.1.9.2");
    static final ASN1ObjectIdentifier PKI_STATUS = new ASN1ObjectIdentifier("2.16.840.1.113733.1.9.3");
    static final ASN1ObjectIdentifier FAIL_INFO = new ASN1ObjectIdentifier("2.16.840.1.113733.1.9.4");
    static final ASN1ObjectIdentifier SENDER_NONCE = new ASN1ObjectIdentifier("2.16.840.1.113733.1.9.5");
    static final ASN1ObjectIdentifier RECIPIENT_NONCE = new ASN1ObjectIdentifier("2.16.840.1.113733.1.9.6");
    static final ASN1ObjectIdentifier TRANSACTION_ID = new ASN1ObjectIdentifier("2.16.840.1.113733.1.9.7");

    public static final Provider PROVIDER = new BouncyCastleProvider();
    private static final SecureRandom RANDOM = new SecureRandom();

    private ScepMessages() {
    }

    /**
     * One opened pkiMessage: its attributes, the signer certificate and the decrypted content
     * (empty when there was none).
     */
    public static final class Message {
        public final String messageType;
        public final String transactionId;
        public final String pkiStatus;
        public final String failInfo;
        public final byte[] senderNonce;
        public final X509Certificate signer;
        public final byte[] content;

        Message(String messageType, String transactionId, String pkiStatus, String failInfo,
                byte[] senderNonce, X509Certificate signer, byte[] content) {
            this.messageType = messageType;
            this.transactionId = transactionId;
            this.pkiStatus = pkiStatus;
            this.failInfo = failInfo;
            this.senderNonce = senderNonce;
            this.signer = signer;
            this.content = content;
        }
    }

    public static byte[] nonce() {
        byte[] nonce = new byte[16];
        RANDOM.nextBytes(nonce);
        return nonce;
    }

    /**
     * A pkiMessage: the content enveloped for the recipient (when given) inside SignedData signed
     * with the sender's key, carrying the SCEP attributes.
     */
    public static byte[] build(String messageType, String transactionId, byte[] senderNonce, byte[] recipientNonce,
                               String pkiStatus, String failInfo, byte[] content, X509Certificate recipient,
                               X509Certificate signerCertificate, PrivateKey signerKey) throws Exception {
        byte[] inner = new byte[0];
        if (content != null && recipient != null) {
            CMSEnvelopedDataGenerator envelope = new CMSEnvelopedDataGenerator();
            envelope.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(recipient).setProvider(PROVIDER));
            inner = envelope.generate(new CMSProcessableByteArray(content),
                    new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).setProvider(PROVIDER).build()).getEncoded();
        }
        Hashtable<ASN1ObjectIdentifier, Attribute> attributes = new Hashtable<>();
        put(attributes, MESSAGE_TYPE, new DERPrintableString(messageType));
        put(attributes, TRANSACTION_ID, new DERPrintableString(transactionId));
        put(attributes, SENDER_NONCE, new DEROctetString(senderNonce));
        if (recipientNonce != null) {
            put(attributes, RECIPIENT_NONCE, new DEROctetString(recipientNonce));
        }
        if (pkiStatus != null) {
            put(attributes, PKI_STATUS, new DERPrintableString(pkiStatus));
        }
        if (failInfo != null) {
            put(attributes, FAIL_INFO, new DERPrintableString(failInfo));
        }
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").setProvider(PROVIDER).build(signerKey);
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                new JcaDigestCalculatorProviderBuilder().setProvider(PROVIDER).build())
                .setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(attributes)))
                .build(signer, signerCertificate));
        generator.addCertificates(new JcaCertStore(Collections.singletonList(signerCertificate)));
        return generator.generate(new CMSProcessableByteArray(inner), true).getEncoded();
    }

    private static void put(Hashtable<ASN1ObjectIdentifier, Attribute> attributes, ASN1ObjectIdentifier oid, ASN1Encodable value) {
        attributes.put(oid, new Attribute(oid, new DERSet(value)));
    }

    /**
     * Verifies the signature against the certificate the message carries (or the expected signer
     * when given) and decrypts the enveloped content with the recipient key.
     */
    public static Message open(byte[] encoded, X509Certificate expectedSigner, PrivateKey recipientKey) throws Exception {
        CMSSignedData signed = new CMSSignedData(encoded);
        SignerInformation signerInfo = signed.getSignerInfos().getSigners().iterator().next();
        X509Certificate signerCertificate = expectedSigner;
        if (signerCertificate == null) {
            @SuppressWarnings("unchecked")
            Collection<X509CertificateHolder> holders = signed.getCertificates().getMatches(signerInfo.getSID());
            signerCertificate = toCertificate(holders.iterator().next());
        }
        if (!signerInfo.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(PROVIDER).build(signerCertificate))) {
            throw new GeneralSecurityException("SCEP message signature does not verify");
        }
        AttributeTable attributes = signerInfo.getSignedAttributes();
        byte[] inner = (byte[]) signed.getSignedContent().getContent();
        byte[] content = new byte[0];
        if (inner.length > 0 && recipientKey != null) {
            RecipientInformation recipient = new CMSEnvelopedData(inner).getRecipientInfos().getRecipients().iterator().next();
            content = recipient.getContent(new JceKeyTransEnvelopedRecipient(recipientKey).setProvider(PROVIDER));
        }
        return new Message(text(attributes, MESSAGE_TYPE), text(attributes, TRANSACTION_ID), text(attributes, PKI_STATUS),
                text(attributes, FAIL_INFO), octets(attributes, SENDER_NONCE), signerCertificate, content);
    }

    private static String text(AttributeTable attributes, ASN1ObjectIdentifier oid) {
        Attribute attribute = attributes.get(oid);
        return attribute == null ? null : DERPrintableString.getInstance(attribute.getAttrValues().getObjectAt(0)).getString();
    }

    private static byte[] octets(AttributeTable attributes, ASN1ObjectIdentifier oid) {
        Attribute attribute = attributes.get(oid);
        return attribute == null ? null : DEROctetString.getInstance(attribute.getAttrValues().getObjectAt(0)).getOctets();
    }

    /**
     * A degenerate SignedData holding only certificates, as SCEP returns issued certificates.
     */
    public static byte[] certificatesOnly(List<X509Certificate> certificates) throws Exception {
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addCertificates(new JcaCertStore(certificates));
        return generator.generate(new CMSProcessableByteArray(new byte[0]), false).getEncoded();
    }

    public static List<X509Certificate> readCertificates(byte[] degenerate) throws Exception {
        List<X509Certificate> certificates = new ArrayList<>();
        @SuppressWarnings("unchecked")
        Collection<X509CertificateHolder> holders = new CMSSignedData(degenerate).getCertificates().getMatches(null);
        for (X509CertificateHolder holder : holders) {
            certificates.add(toCertificate(holder));
        }
        return certificates;
    }

    public static X509Certificate toCertificate(X509CertificateHolder holder) throws Exception {
        return new JcaX509CertificateConverter().setProvider(PROVIDER).getCertificate(holder);
    }

    /**
     * A certificate for the public key, signed by the issuer key; self-signed when issuer is
     * subject.
     */
    public static X509Certificate certificate(X500Name issuer, X500Name subject, PublicKey publicKey,
                                              PrivateKey issuerKey, long validityMillis) throws Exception {
        // The time of a new Date: BouncyCastle stamps the signing time the same way.
        long now = new Date().getTime();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer,
                new BigInteger(64, RANDOM).abs().add(BigInteger.ONE), new Date(now - 60_000L),
                new Date(now + validityMillis), subject, publicKey);
        return toCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(PROVIDER).build(issuerKey)));
    }
}
