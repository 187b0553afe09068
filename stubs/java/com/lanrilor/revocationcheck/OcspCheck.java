package com.lanrilor.revocationcheck;


import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * STAND-IN for the native OCSP check of the crypto library (OpenSslCipher.executeOcspCheck, see
 * OcspNative.kt), on
 * BouncyCastle: asks the responder about the leaf of the chain, checks the response's signature
 * (by the issuer, or by a responder certificate the issuer or a trusted certificate signed) and
 * its nonce, and fills the envelope: status 0 good, 1 revoked, 2 unknown, the revocation time,
 * the next update (the response's validity) and the creation time. Returns 0 or a negative
 * reason code as the checker reads them.
 */
public final class OcspCheck
{
    private static final int FLAG_NONCE_ENFORCED = 1;
    private static final int FLAG_USE_AIA = 2;
    private static final int ERROR_NONE = 0;
    private static final int ERROR_GENERIC = -1;
    private static final int ERROR_NETWORK = -2;
    private static final int ERROR_TIMEOUT = -3;
    private static final int ERROR_PARSE = -4;
    private static final int ERROR_NO_RESPONSE = -5;
    private static final int ERROR_BAD_SIGNATURE = -6;
    private static final int ERROR_UNKNOWN_CA = -7;
    private static final int ERROR_NONCE = -9;
    private static final int ERROR_SERVER = -10;
    private static final int ERROR_CONFIG = -12;
    private static final int ERROR_UNAUTHORIZED = -15;
    private static final int ERROR_INTERNAL = -16;

    private OcspCheck()
    {
    }

    public static int execute(CertificateChainAsList chain, int flags, String url, RevocationCheckResponse.Envelope envelope,
                       CertificateChainAsList trusted)
    {
        try
        {
            List<X509Certificate> certs = toCertificates(chain);
            List<X509Certificate> anchors = toCertificates(trusted);
            if (certs.isEmpty())
            {
                return ERROR_CONFIG;
            }
            X509Certificate leaf = certs.get(0);
            X509Certificate issuer = certs.size() > 1 ? certs.get(1) : findIssuer(leaf, anchors);
            if (issuer == null)
            {
                return ERROR_UNKNOWN_CA;
            }
            String responder = url;
            if ((responder == null || responder.isEmpty()) && (flags & FLAG_USE_AIA) != 0)
            {
                responder = aiaUrl(leaf);
            }
            if (responder == null || responder.isEmpty())
            {
                return ERROR_CONFIG;
            }

            DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().build();
            CertificateID id = new CertificateID(digests.get(CertificateID.HASH_SHA1), new JcaX509CertificateHolder(issuer),
                    leaf.getSerialNumber());
            byte[] nonce = new byte[16];
            new SecureRandom().nextBytes(nonce);
            OCSPReq request = new OCSPReqBuilder().addRequest(id)
                    .setRequestExtensions(new Extensions(new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false,
                            new DEROctetString(new DEROctetString(nonce).getEncoded())))).build();

            byte[] answer;
            try
            {
                answer = post(responder, request.getEncoded());
            }
            catch (SocketTimeoutException e)
            {
                return ERROR_TIMEOUT;
            }
            catch (java.io.IOException e)
            {
                return ERROR_NETWORK;
            }
            if (answer == null)
            {
                return ERROR_SERVER;
            }
            if (answer.length == 0)
            {
                return ERROR_NO_RESPONSE;
            }
            OCSPResp response = new OCSPResp(answer);
            if (response.getStatus() == OCSPResp.UNAUTHORIZED)
            {
                return ERROR_UNAUTHORIZED;
            }
            if (response.getStatus() != OCSPResp.SUCCESSFUL)
            {
                return ERROR_SERVER;
            }
            BasicOCSPResp basic = (BasicOCSPResp) response.getResponseObject();
            envelope.setCreatedAt(format(basic.getProducedAt()));
            envelope.setVerified(isSignedByIssuer(basic, issuer, anchors));

            Extension nonceExtension = basic.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
            boolean nonceMatches = nonceExtension != null
                    && Arrays.equals(ASN1OctetString.getInstance(nonceExtension.getExtnValue().getOctets()).getOctets(), nonce);
            envelope.setNonceVerified(nonceMatches);

            SingleResp single = null;
            for (SingleResp candidate : basic.getResponses())
            {
                if (candidate.getCertID().equals(id))
                {
                    single = candidate;
                }
            }
            if (single == null)
            {
                return ERROR_PARSE;
            }
            CertificateStatus status = single.getCertStatus();
            if (status == CertificateStatus.GOOD)
            {
                envelope.setStatus(0);
            }
            else if (status instanceof RevokedStatus)
            {
                envelope.setStatus(1);
                envelope.setRevokedAt(format(((RevokedStatus) status).getRevocationTime()));
            }
            else
            {
                envelope.setStatus(2);
            }
            envelope.setValidUntil(format(single.getNextUpdate() != null ? single.getNextUpdate() : single.getThisUpdate()));
            if (!envelope.getVerified())
            {
                return ERROR_BAD_SIGNATURE;
            }
            if ((flags & FLAG_NONCE_ENFORCED) != 0 && !nonceMatches)
            {
                return ERROR_NONCE;
            }
            return ERROR_NONE;
        }
        catch (java.io.IOException e)
        {
            return ERROR_PARSE;
        }
        catch (Exception e)
        {
            com.lanrilor.util.LanriLorLog.error("OcspCheck", "OCSP check failed", e);
            return ERROR_INTERNAL;
        }
    }

    private static String format(Date date)
    {
        if (date == null)
        {
            return null;
        }
        synchronized (RevocationCheckResponse.Envelope.Companion.getDATE_FORMAT())
        {
            return RevocationCheckResponse.Envelope.Companion.getDATE_FORMAT().format(date);
        }
    }

    private static List<X509Certificate> toCertificates(CertificateChainAsList list) throws Exception
    {
        List<X509Certificate> out = new ArrayList<>();
        if (list == null)
        {
            return out;
        }
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        for (int i = 0; i < list.getSize(); i++)
        {
            byte[] pem = list.getCertificate(i);
            if (pem != null)
            {
                out.add((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(pem)));
            }
        }
        return out;
    }

    private static X509Certificate findIssuer(X509Certificate leaf, List<X509Certificate> anchors)
    {
        for (X509Certificate anchor : anchors)
        {
            if (anchor.getSubjectX500Principal().equals(leaf.getIssuerX500Principal()))
            {
                return anchor;
            }
        }
        return null;
    }

    private static String aiaUrl(X509Certificate leaf) throws Exception
    {
        byte[] value = leaf.getExtensionValue(Extension.authorityInfoAccess.getId());
        if (value == null)
        {
            return null;
        }
        AuthorityInformationAccess aia = AuthorityInformationAccess.getInstance(ASN1OctetString.getInstance(value).getOctets());
        for (AccessDescription description : aia.getAccessDescriptions())
        {
            if (description.getAccessMethod().equals(AccessDescription.id_ad_ocsp)
                    && description.getAccessLocation().getTagNo() == GeneralName.uniformResourceIdentifier)
            {
                return description.getAccessLocation().getName().toString();
            }
        }
        return null;
    }

    /** The response is signed by the issuer itself, or by a responder certificate it (or an anchor) signed. */
    private static boolean isSignedByIssuer(BasicOCSPResp basic, X509Certificate issuer, List<X509Certificate> anchors)
    {
        try
        {
            if (basic.isSignatureValid(new JcaContentVerifierProviderBuilder().build(issuer.getPublicKey())))
            {
                return true;
            }
            for (X509CertificateHolder holder : basic.getCerts())
            {
                boolean delegated = holder.isSignatureValid(new JcaContentVerifierProviderBuilder().build(issuer.getPublicKey()));
                for (X509Certificate anchor : anchors)
                {
                    delegated |= holder.isSignatureValid(new JcaContentVerifierProviderBuilder().build(anchor.getPublicKey()));
                }
                if (delegated && basic.isSignatureValid(new JcaContentVerifierProviderBuilder().build(holder)))
                {
                    return true;
                }
            }
        }
        catch (Exception e)
        {
            return false;
        }
        return false;
    }

    private static byte[] post(String url, byte[] body) throws java.io.IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/ocsp-request");
        connection.setRequestProperty("Accept", "application/ocsp-response");
        try (OutputStream out = connection.getOutputStream())
        {
            out.write(body);
        }
        if (connection.getResponseCode() != 200)
        {
            return null;
        }
        try (InputStream in = connection.getInputStream())
        {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] block = new byte[4096];
            int read;
            while ((read = in.read(block)) != -1)
            {
                buffer.write(block, 0, read);
            }
            return buffer.toByteArray();
        }
    }
}
