/*
 * Stand-in for the identity server the smart credential SDK activates against (a product server
 * that can't be had). A small HTTPS server on loopback (address and port from the settings
 * sc.identityserver.host, default 127.0.0.1, and sc.identityserver.port, default any free port)
 * answering the form POSTs to /txnpoll: cmd=getpolicy, and cmd=enroll followed by cmd=encode
 * rounds, which personalise the card with PIV command APDU batches: set the PIN with the card's
 * PUK, generate the PIV authentication, signature and key management keys, then store the
 * certificates this server's own CA (BouncyCastle) issues for the generated public keys. The
 * credentials it accepts are registered with addEnrollment. Other commands answer UNSUPPORTED.
 */
package com.solrator.identityGuard.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IdentityServerStandIn {

    private static final String PUK = "3132333435363738";
    private static final String SELECT_PIV = "00a404000ba000000308000010000100";
    /** Key reference and certificate object tag of the PIV authentication, signature and key management slots. */
    private static final int[][] SLOTS = {{0x9a, 0x5fc105}, {0x9c, 0x5fc10a}, {0x9d, 0x5fc10b}};

    private final KeyPair caKeys;
    private final X509Certificate caCertificate;
    private final Map<String, Enrollment> enrollments = new ConcurrentHashMap<>();
    private final Map<String, Enrollment> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpsServer server;

    private static final class Enrollment {
        final String registrationCode;
        final boolean allowUnsecured;
        String name;
        int round;
        final List<X509Certificate> issued = new ArrayList<>();

        Enrollment(String registrationCode, boolean allowUnsecured) {
            this.registrationCode = registrationCode;
            this.allowUnsecured = allowUnsecured;
        }
    }

    public IdentityServerStandIn() throws Exception {
        caKeys = rsaKeys();
        X500Name ca = new X500Name("CN=Smart Credential Stand-in CA");
        caCertificate = sign(new JcaX509v3CertificateBuilder(ca, serial(), new Date(), inOneYear(), ca, caKeys.getPublic())
                .addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
                .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign)));
    }

    /** The CA that signs this server's TLS certificate and the credentials' certificates. */
    public X509Certificate getCaCertificate() {
        return caCertificate;
    }

    /** Registers a smart credential that may be activated with the registration code. */
    public void addEnrollment(String smartCredentialId, String registrationCode, boolean allowUnsecured) {
        enrollments.put(smartCredentialId, new Enrollment(registrationCode, allowUnsecured));
    }

    /** Starts the server and returns its base URL. */
    public String start() throws Exception {
        String host = System.getProperty("sc.identityserver.host", "127.0.0.1");
        int port = Integer.parseInt(System.getProperty("sc.identityserver.port", "0"));
        KeyPair tlsKeys = rsaKeys();
        X509Certificate tls = sign(new JcaX509v3CertificateBuilder(new X500Name(caCertificate.getSubjectX500Principal().getName()),
                serial(), new Date(), inOneYear(), new X500Name("CN=" + host), tlsKeys.getPublic())
                .addExtension(Extension.subjectAlternativeName, false,
                        new GeneralNames(new GeneralName[] {new GeneralName(GeneralName.iPAddress, host),
                                new GeneralName(GeneralName.dNSName, "localhost")})));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("tls", tlsKeys.getPrivate(), new char[0], new java.security.cert.Certificate[] {tls, caCertificate});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, new char[0]);
        SSLContext tlsContext = SSLContext.getInstance("TLS");
        tlsContext.init(keyManagers.getKeyManagers(), null, random);
        server = HttpsServer.create(new InetSocketAddress(host, port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tlsContext));
        server.createContext("/txnpoll", this::handle);
        server.start();
        return "https://" + host + ":" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** A TLS context that trusts this server's CA, as a device that installed it would. */
    public SSLContext clientContext() throws Exception {
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("ca", caCertificate);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trustManagers.getTrustManagers(), random);
        return context;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        JSONObject reply;
        try {
            Map<String, String> form = parseForm(exchange.getRequestBody());
            String cmd = form.getOrDefault("cmd", "");
            if (cmd.equals("getpolicy")) {
                Enrollment enrollment = enrollments.get(form.getOrDefault("scid", ""));
                reply = ok().put("policy", policy(enrollment != null && enrollment.allowUnsecured));
            } else if (cmd.equals("enroll")) {
                Enrollment enrollment = enrollments.get(form.getOrDefault("smartcredentialid", ""));
                if (enrollment == null || !enrollment.registrationCode.equals(form.get("regcode"))) {
                    code = 400;
                    reply = new JSONObject().put("status", "REGPW_INVALID");
                } else {
                    String session = UUID.randomUUID().toString();
                    sessions.put(session, enrollment);
                    enrollment.name = form.getOrDefault("smartcredentialname", "Smart Credential");
                    enrollment.round = 1;
                    exchange.getResponseHeaders().add("Set-Cookie", "scsession=" + session + "; Path=/");
                    reply = ok().put("policy", policy(enrollment.allowUnsecured)).put("pinprompt", "SESSION")
                            .put("sessiontimeout", 300).put("pinchange", "1").put("apdu", firstRound());
                }
            } else if (cmd.equals("encode")) {
                Enrollment enrollment = sessions.get(cookie(exchange, "scsession"));
                if (enrollment == null) {
                    code = 400;
                    reply = new JSONObject().put("status", "TRANSACTION_EXPIRED");
                } else {
                    reply = encode(enrollment, form.getOrDefault("apdu", ""));
                    if (reply.has("error")) {
                        code = 400;
                    }
                }
            } else {
                code = 400;
                reply = new JSONObject().put("status", "UNSUPPORTED");
            }
        } catch (Exception e) {
            code = 400;
            reply = new JSONObject();
            try {
                reply.put("status", "ERROR").put("error", String.valueOf(e));
            } catch (JSONException ignored) {
                // the reply stays empty
            }
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Select PIV, set the first PIN with the PUK, generate the three keys. */
    private String firstRound() {
        StringBuilder pin = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            pin.append(3).append(random.nextInt(10));
        }
        StringBuilder apdus = new StringBuilder("COMMAND_APDU_AGGREGATED:" + SELECT_PIV + ":002c008010" + PUK + pin + "ffff:");
        for (int[] slot : SLOTS) {
            apdus.append(String.format("004700%02x05ac03800107:", slot[0]));
        }
        return apdus.toString();
    }

    private JSONObject encode(Enrollment enrollment, String cardReply) throws Exception {
        String[] parts = cardReply.split(":");
        if (parts.length < 2 || !parts[0].startsWith("RESPONSE_APDU")) {
            return new JSONObject().put("status", "ERROR").put("error", "unexpected card reply " + parts[0]);
        }
        List<byte[]> responses = new ArrayList<>();
        for (int i = 1; i < parts.length; i++) {
            byte[] response = hex(parts[i]);
            if (response.length < 2 || (response[response.length - 2] & 0xff) != 0x90) {
                return new JSONObject().put("status", "ERROR").put("error", "card answered " + parts[i]);
            }
            responses.add(response);
        }
        if (enrollment.round == 1) {
            StringBuilder apdus = new StringBuilder("COMMAND_APDU_AGGREGATED:");
            for (int s = 0; s < SLOTS.length; s++) {
                X509Certificate certificate = issue(enrollment, s, publicKey(responses.get(2 + s)));
                enrollment.issued.add(certificate);
                apdus.append(putCertificate(SLOTS[s][1], certificate.getEncoded())).append(':');
            }
            enrollment.round = 2;
            return ok().put("apdu", apdus.toString());
        }
        JSONArray issuers = new JSONArray();
        for (X509Certificate certificate : enrollment.issued) {
            issuers.put(certificate.getIssuerX500Principal().getName());
        }
        return ok().put("apdu", "").put("certlist", issuers);
    }

    private X509Certificate issue(Enrollment enrollment, int slot, PublicKey key) throws Exception {
        X500Name subject = new X500Name("CN=" + enrollment.name.replace(",", " ") + ", OU=" + new String[] {"Authentication", "Signature", "Encryption"}[slot]);
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(caCertificate.getSubjectX500Principal().getName()),
                serial(), new Date(), inOneYear(), subject, key);
        GeneralNames email = new GeneralNames(new GeneralName(GeneralName.rfc822Name, "holder@smartcredential.invalid"));
        if (slot == 0) {
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature))
                    .addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth));
        } else if (slot == 1) {
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation))
                    .addExtension(Extension.subjectAlternativeName, false, email);
        } else {
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyEncipherment | KeyUsage.dataEncipherment))
                    .addExtension(Extension.subjectAlternativeName, false, email);
        }
        return sign(builder);
    }

    /** PUT DATA (extended length) of the certificate object: 5C tag, 53 { 70 cert, 71 00, FE 00 }. */
    private static String putCertificate(int tag, byte[] certificate) {
        byte[] object = concat(concat(tlv(0x70, certificate), new byte[] {0x71, 1, 0}), new byte[] {(byte) 0xfe, 0});
        byte[] data = concat(new byte[] {0x5c, 3, (byte) (tag >> 16), (byte) (tag >> 8), (byte) tag}, tlv(0x53, object));
        byte[] header = {0, (byte) 0xdb, 0x3f, (byte) 0xff, 0, (byte) (data.length >> 8), (byte) data.length};
        return toHex(concat(header, data));
    }

    /** The RSA public key of a GENERATE ASYMMETRIC KEY PAIR response: 7F49 { 81 modulus, 82 exponent }. */
    private static PublicKey publicKey(byte[] response) throws Exception {
        byte[] inner = value(response, 0);
        BigInteger modulus = null;
        BigInteger exponent = null;
        int p = 0;
        while (p < inner.length) {
            int tag = inner[p] & 0xff;
            int[] length = length(inner, p + 1);
            byte[] v = Arrays.copyOfRange(inner, length[1], length[1] + length[0]);
            if (tag == 0x81) {
                modulus = new BigInteger(1, v);
            } else if (tag == 0x82) {
                exponent = new BigInteger(1, v);
            }
            p = length[1] + length[0];
        }
        return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
    }

    /** The value of the TLV at offset. */
    private static byte[] value(byte[] data, int offset) {
        int p = offset + ((data[offset] & 0x1f) == 0x1f ? 2 : 1);
        int[] length = length(data, p);
        return Arrays.copyOfRange(data, length[1], length[1] + length[0]);
    }

    /** {length, offset of the value} of the length field at p. */
    private static int[] length(byte[] data, int p) {
        int first = data[p] & 0xff;
        if (first == 0x81) {
            return new int[] {data[p + 1] & 0xff, p + 2};
        }
        if (first == 0x82) {
            return new int[] {((data[p + 1] & 0xff) << 8) | (data[p + 2] & 0xff), p + 3};
        }
        return new int[] {first, p + 1};
    }

    private static byte[] tlv(int tag, byte[] value) {
        byte[] header;
        if (value.length < 0x80) {
            header = new byte[] {(byte) tag, (byte) value.length};
        } else if (value.length < 0x100) {
            header = new byte[] {(byte) tag, (byte) 0x81, (byte) value.length};
        } else {
            header = new byte[] {(byte) tag, (byte) 0x82, (byte) (value.length >> 8), (byte) value.length};
        }
        return concat(header, value);
    }

    private X509Certificate sign(X509v3CertificateBuilder builder) throws Exception {
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));
    }

    private KeyPair rsaKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048, random);
        return generator.generateKeyPair();
    }

    private BigInteger serial() {
        return new BigInteger(64, random);
    }

    private static Date inOneYear() {
        return new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000);
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("status", "OK");
    }

    private static String policy(boolean allowUnsecured) throws JSONException {
        return new JSONObject().put("allowUnsecured", String.valueOf(allowUnsecured)).toString();
    }

    private static String cookie(HttpExchange exchange, String name) {
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        if (headers != null) {
            for (String header : headers) {
                for (String pair : header.split(";")) {
                    String[] nameValue = pair.trim().split("=", 2);
                    if (nameValue.length == 2 && nameValue[0].equals(name)) {
                        return nameValue[1];
                    }
                }
            }
        }
        return "";
    }

    private static Map<String, String> parseForm(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : bytes.toString("UTF-8").split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                form.put(URLDecoder.decode(nameValue[0], "UTF-8"), URLDecoder.decode(nameValue[1], "UTF-8"));
            }
        }
        return form;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static byte[] hex(String s) {
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    private static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
