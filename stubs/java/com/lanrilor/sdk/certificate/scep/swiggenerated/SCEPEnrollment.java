// Stand-in for the SWIG binding of libscep (native SCEP client, not available): runs a real SCEP
// enrollment (RFC 8894) in Java with BouncyCastle. enroll sends PKCSReq, poll sends CertPoll; the
// outcome comes back through onSuccess (PKCS12 bytes), onPending (chain and key to poll with) or
// onFailure (code 1 for network errors).
package com.lanrilor.sdk.certificate.scep.swiggenerated;

import com.lanrilor.sdk.certificate.scep.network.SCEPDataRequest;
import com.lanrilor.sdk.certificate.scep.network.ScepMessages;

import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class SCEPEnrollment {
    private static final int ERROR_NETWORK = 1;
    private static final int ERROR_REFUSED = 3;
    private static final int ERROR_INTERNAL = 4;
    private static final long REQUESTER_CERT_VALIDITY_MILLIS = 24L * 60 * 60 * 1000;

    private final String url;

    public SCEPEnrollment(String url) {
        this.url = url;
    }

    public void onFailure(int error_code, String error_message) {
    }

    public void onPending(SCEPCertificateVector pendingCertChain, String pendingKey) {
    }

    public void onSuccess(UCharVector keyStore) {
    }

    public void enroll(scep_enrollment params) {
        try {
            X509Certificate ca = fetchCaCertificate();
            int keySize = params.getKey_size() > 0 ? (int) params.getKey_size() : 2048;
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(keySize);
            KeyPair keyPair = generator.generateKeyPair();
            X500Name subject = new X500Name(params.getSubject_name().getData());
            X509Certificate requester = ScepMessages.certificate(subject, subject, keyPair.getPublic(),
                    keyPair.getPrivate(), REQUESTER_CERT_VALIDITY_MILLIS);
            byte[] csr = buildCsr(params, subject, keyPair).getEncoded();
            exchange(ScepMessages.MESSAGE_TYPE_PKCS_REQ, csr, ca, requester, keyPair.getPrivate(), params);
        } catch (IOException e) {
            onFailure(ERROR_NETWORK, String.valueOf(e.getMessage()));
        } catch (Exception e) {
            onFailure(ERROR_INTERNAL, e.toString());
        }
    }

    /**
     * Asks again (CertPoll with IssuerAndSubject) for a pending certificate; the chain holds the requester certificate, then the CA
     * certificate, as onPending handed them out.
     */
    public void poll(scep_enrollment params, SCEPCertificateVector pendingCertChain, String pendingKey) {
        try {
            X509Certificate requester = fromPem(pendingCertChain.get(0));
            X509Certificate ca = fromPem(pendingCertChain.get(1));
            PrivateKey key = privateKeyFromPem(pendingKey);
            DERSequence issuerAndSubject = new DERSequence(new ASN1Encodable[]{
                    X500Name.getInstance(ca.getSubjectX500Principal().getEncoded()),
                    X500Name.getInstance(requester.getSubjectX500Principal().getEncoded())});
            exchange(ScepMessages.MESSAGE_TYPE_CERT_POLL, issuerAndSubject.getEncoded(), ca, requester, key, params);
        } catch (IOException e) {
            onFailure(ERROR_NETWORK, String.valueOf(e.getMessage()));
        } catch (Exception e) {
            onFailure(ERROR_INTERNAL, e.toString());
        }
    }

    private void exchange(String messageType, byte[] content, X509Certificate ca, X509Certificate requester,
                          PrivateKey key, scep_enrollment params) throws Exception {
        String transactionId = transactionId(requester);
        byte[] request = ScepMessages.build(messageType, transactionId, ScepMessages.nonce(), null, null, null,
                content, ca, requester, key);
        byte[] response = SCEPDataRequest.getInstance().post(operationUrl("PKIOperation"), "application/x-pki-message", request);
        ScepMessages.Message reply = ScepMessages.open(response, null, key);
        if (!transactionId.equals(reply.transactionId)) {
            onFailure(ERROR_INTERNAL, "SCEP reply belongs to another transaction");
        } else if (ScepMessages.STATUS_SUCCESS.equals(reply.pkiStatus)) {
            onSuccess(new UCharVector(pkcs12(key, ScepMessages.readCertificates(reply.content), ca,
                    params.getPkcs12_password().getData().toCharArray())));
        } else if (ScepMessages.STATUS_PENDING.equals(reply.pkiStatus)) {
            SCEPCertificateVector chain = new SCEPCertificateVector();
            chain.add(toPem("CERTIFICATE", requester.getEncoded()));
            chain.add(toPem("CERTIFICATE", ca.getEncoded()));
            onPending(chain, toPem("PRIVATE KEY", key.getEncoded()));
        } else {
            onFailure(ERROR_REFUSED, "failInfo " + reply.failInfo);
        }
    }

    private PKCS10CertificationRequest buildCsr(scep_enrollment params, X500Name subject, KeyPair keyPair) throws Exception {
        JcaPKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(subject, keyPair.getPublic());
        builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_challengePassword,
                new DERPrintableString(params.getCsr_challenge_password().getData()));
        ExtensionsGenerator extensions = new ExtensionsGenerator();
        String altName = params.getSubject_alt_name().getData();
        if (!altName.isEmpty()) {
            List<GeneralName> names = new ArrayList<>();
            for (String name : altName.split(",")) {
                String trimmed = name.trim();
                names.add(trimmed.contains("@") ? new GeneralName(GeneralName.rfc822Name, trimmed)
                        : new GeneralName(GeneralName.dNSName, trimmed));
            }
            extensions.addExtension(Extension.subjectAlternativeName, false,
                    new GeneralNames(names.toArray(new GeneralName[0])));
        }
        if (params.getKey_usage_flags() > 0) {
            extensions.addExtension(Extension.keyUsage, true, new KeyUsage((int) params.getKey_usage_flags()));
        }
        if (!extensions.isEmpty()) {
            builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensions.generate());
        }
        return builder.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(ScepMessages.PROVIDER).build(keyPair.getPrivate()));
    }

    private X509Certificate fetchCaCertificate() throws Exception {
        byte[] answer = SCEPDataRequest.getInstance().get(operationUrl("GetCACert"));
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(answer));
        } catch (Exception notSingle) {
            List<X509Certificate> certificates = ScepMessages.readCertificates(answer);
            for (X509Certificate certificate : certificates) {
                if (certificate.getBasicConstraints() < 0) {
                    return certificate;
                }
            }
            return certificates.get(0);
        }
    }

    private String operationUrl(String operation) {
        return url + (url.contains("?") ? "&" : "?") + "operation=" + operation;
    }

    private static String transactionId(X509Certificate requester) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(requester.getPublicKey().getEncoded());
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static byte[] pkcs12(PrivateKey key, List<X509Certificate> issued, X509Certificate ca, char[] password) throws Exception {
        List<Certificate> chain = new ArrayList<>(issued);
        if (!chain.contains(ca)) {
            chain.add(ca);
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, password);
        keyStore.setKeyEntry("scep", key, password, chain.toArray(new Certificate[0]));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        keyStore.store(out, password);
        return out.toByteArray();
    }

    private static String toPem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }

    private static byte[] fromPemBody(String pem) {
        String body = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        return Base64.getDecoder().decode(body);
    }

    private static X509Certificate fromPem(String pem) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
    }

    private static PrivateKey privateKeyFromPem(String pem) throws Exception {
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(fromPemBody(pem)));
    }
}
