// Stand-in for a SCEP certificate authority (an outside server, not available): a small SCEP
// server (RFC 8894) on loopback. GetCACert returns its self-signed CA certificate, GetCACaps its
// capabilities, PKIOperation answers PKCSReq and CertPoll. A request whose challenge password
// matches is issued a certificate signed by the CA; with pendingRequests > 0 that many first
// answers are PENDING, so the client polls. A wrong challenge is refused (failInfo badRequest).
package standin.scep;

import com.lanrilor.sdk.certificate.scep.network.ScepMessages;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.asn1.pkcs.Attribute;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class ScepCaServer implements AutoCloseable {
    private static final String FAIL_BAD_REQUEST = "2";
    private static final long ISSUED_VALIDITY_MILLIS = 365L * 24 * 60 * 60 * 1000;

    private final HttpServer server;
    private final KeyPair caKeys;
    private final X509Certificate caCertificate;
    private final String challenge;
    private final AtomicInteger pendingRequests;
    /**
     * Requests answered PENDING, by transaction id: the subject and public key to issue for.
     */
    private final Map<String, PKCS10CertificationRequest> pending = new ConcurrentHashMap<>();
    private final AtomicInteger issued = new AtomicInteger();

    public ScepCaServer(String challenge, int pendingRequests) throws Exception {
        this.challenge = challenge;
        this.pendingRequests = new AtomicInteger(pendingRequests);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        caKeys = generator.generateKeyPair();
        X500Name caName = new X500Name("CN=Stand-in SCEP CA,O=Loopback");
        caCertificate = ScepMessages.certificate(caName, caName, caKeys.getPublic(), caKeys.getPrivate(), ISSUED_VALIDITY_MILLIS);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/scep", this::handle);
        server.start();
    }

    /**
     * The enrollment URL clients use.
     */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/scep";
    }

    public X509Certificate getCaCertificate() {
        return caCertificate;
    }

    public int getIssuedCount() {
        return issued.get();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String query = exchange.getRequestURI().getRawQuery();
            String operation = query == null ? "" : query.replaceAll(".*operation=([A-Za-z]+).*", "$1");
            switch (operation) {
                case "GetCACert":
                    respond(exchange, "application/x-x509-ca-cert", caCertificate.getEncoded());
                    break;
                case "GetCACaps":
                    respond(exchange, "text/plain", "POSTPKIOperation\nSHA-256\nAES\n".getBytes(StandardCharsets.US_ASCII));
                    break;
                case "PKIOperation":
                    respond(exchange, "application/x-pki-message", pkiOperation(readBody(exchange.getRequestBody())));
                    break;
                default:
                    respond(exchange, 400, "text/plain", "unknown operation".getBytes(StandardCharsets.US_ASCII));
            }
        } catch (Exception e) {
            respond(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private byte[] pkiOperation(byte[] request) throws Exception {
        ScepMessages.Message message = ScepMessages.open(request, null, caKeys.getPrivate());
        PKCS10CertificationRequest csr;
        if (ScepMessages.MESSAGE_TYPE_PKCS_REQ.equals(message.messageType)) {
            csr = new PKCS10CertificationRequest(message.content);
            if (!challenge.equals(challengeOf(csr))) {
                return reply(message, ScepMessages.STATUS_FAILURE, FAIL_BAD_REQUEST, null);
            }
            if (pendingRequests.getAndDecrement() > 0) {
                pending.put(message.transactionId, csr);
                return reply(message, ScepMessages.STATUS_PENDING, null, null);
            }
        } else if (ScepMessages.MESSAGE_TYPE_CERT_POLL.equals(message.messageType)) {
            csr = pending.remove(message.transactionId);
            if (csr == null) {
                return reply(message, ScepMessages.STATUS_FAILURE, FAIL_BAD_REQUEST, null);
            }
        } else {
            return reply(message, ScepMessages.STATUS_FAILURE, FAIL_BAD_REQUEST, null);
        }
        PublicKey publicKey = new JcaPKCS10CertificationRequest(csr).setProvider(ScepMessages.PROVIDER).getPublicKey();
        X509Certificate certificate = ScepMessages.certificate(X500Name.getInstance(caCertificate.getSubjectX500Principal().getEncoded()),
                csr.getSubject(), publicKey, caKeys.getPrivate(), ISSUED_VALIDITY_MILLIS);
        issued.incrementAndGet();
        return reply(message, ScepMessages.STATUS_SUCCESS, null,
                ScepMessages.certificatesOnly(Arrays.asList(certificate, caCertificate)));
    }

    private byte[] reply(ScepMessages.Message request, String status, String failInfo, byte[] content) throws Exception {
        return ScepMessages.build(ScepMessages.MESSAGE_TYPE_CERT_REP, request.transactionId, ScepMessages.nonce(),
                request.senderNonce, status, failInfo, content, request.signer, caCertificate, caKeys.getPrivate());
    }

    private static String challengeOf(PKCS10CertificationRequest csr) {
        for (Attribute attribute : csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_challengePassword)) {
            ASN1Encodable value = attribute.getAttrValues().getObjectAt(0);
            if (value instanceof ASN1String) {
                return ((ASN1String) value).getString();
            }
        }
        return null;
    }

    private static byte[] readBody(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, read);
        }
        return bytes.toByteArray();
    }

    private static void respond(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        respond(exchange, 200, contentType, body);
    }

    private static void respond(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
