package stubs.ocsp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import stubs.console.CertificateIssuer;

/**
 * STAND-IN for an OCSP responder (RFC 6960) on loopback, answering for the certificates of one
 * issuer (by default the console stand-in's CA): a certificate is good unless {@link #revoke}
 * was called for its serial; certificates of other issuers are unknown. Responses are signed by
 * the issuer's key, carry the request's nonce and are valid for an hour.
 */
public class OcspResponderStandIn
{
    private final X509Certificate issuer;
    private final KeyPair issuerKeys;
    private final Map<BigInteger, Date> revoked = new ConcurrentHashMap<>();
    private HttpServer server;
    private volatile int requestCount;

    public OcspResponderStandIn() throws Exception
    {
        this(CertificateIssuer.getCaCertificate(), CertificateIssuer.getCaKeys());
    }

    public OcspResponderStandIn(X509Certificate issuer, KeyPair issuerKeys)
    {
        this.issuer = issuer;
        this.issuerKeys = issuerKeys;
    }

    public void revoke(BigInteger serial)
    {
        revoked.put(serial, new Date(System.currentTimeMillis() - 1000));
    }

    public int getRequestCount()
    {
        return requestCount;
    }

    public synchronized OcspResponderStandIn start(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::answer);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "ocsp-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return this;
    }

    public synchronized void stop()
    {
        if (server != null)
        {
            server.stop(0);
            server = null;
        }
    }

    /** The responder URL, e.g. "http://127.0.0.1:40123/ocsp". */
    public String getUrl()
    {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/ocsp";
    }

    private void answer(HttpExchange exchange) throws IOException
    {
        byte[] reply;
        try
        {
            requestCount++;
            reply = respond(new OCSPReq(readAll(exchange.getRequestBody())));
        }
        catch (Exception e)
        {
            try
            {
                reply = new OCSPRespBuilder().build(OCSPRespBuilder.MALFORMED_REQUEST, null).getEncoded();
            }
            catch (Exception ignored)
            {
                reply = new byte[0];
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "application/ocsp-response");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(reply);
        }
        exchange.close();
    }

    private byte[] respond(OCSPReq request) throws Exception
    {
        X509CertificateHolder issuerHolder = new JcaX509CertificateHolder(issuer);
        BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(issuerHolder.getSubject()));
        Extension nonce = request.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        if (nonce != null)
        {
            builder.setResponseExtensions(new Extensions(nonce));
        }
        Date now = new Date();
        Date nextUpdate = new Date(now.getTime() + 3600_000L);
        for (Req single : request.getRequestList())
        {
            CertificateID id = single.getCertID();
            CertificateStatus status;
            if (!id.matchesIssuer(issuerHolder, new JcaDigestCalculatorProviderBuilder().build()))
            {
                status = new UnknownStatus();
            }
            else if (revoked.containsKey(id.getSerialNumber()))
            {
                status = new RevokedStatus(revoked.get(id.getSerialNumber()), CRLReason.keyCompromise);
            }
            else
            {
                status = CertificateStatus.GOOD;
            }
            builder.addResponse(id, status, now, nextUpdate, null);
        }
        return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKeys.getPrivate()), null, now)).getEncoded();
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
