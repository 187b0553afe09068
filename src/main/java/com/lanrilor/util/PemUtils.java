/*
 * Builds PEM text from the certificate's DER encoding and returns it as US-ASCII bytes.
 */
package com.lanrilor.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

/**
 * PEM encoding of certificates (Base64 in 64-character lines between the BEGIN/END markers).
 */
public final class PemUtils
{
    private PemUtils()
    {
    }

    public static byte[] encodeCertificatePem(Certificate certificate) throws CertificateEncodingException, IOException
    {
        // The MIME encoder breaks lines after every 64 characters but adds no line break after the
        // last line, so the newline before the END marker is added by hand.
        String body = java.util.Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
                .encodeToString(certificate.getEncoded());
        String pem = "-----BEGIN CERTIFICATE-----\n" + body + "\n-----END CERTIFICATE-----\n";
        return pem.getBytes(StandardCharsets.US_ASCII);
    }
}
