package com.lanrilor.certpinning;

import androidx.annotation.h0;

import java.security.cert.CertificateException;

/**
 * Certificate failure that records which host failed pinning; the host may be null, so callers
 * must check before using it.
 */
public class SSLPinningCertificateException extends CertificateException {
    @h0
    public final String host;

    public SSLPinningCertificateException(@h0 String host) {
        super();

        this.host = host;
    }

    public SSLPinningCertificateException(@h0 String host, String msg) {
        super(msg);

        this.host = host;
    }

    public SSLPinningCertificateException(@h0 String host, String msg, Throwable cause) {
        super(msg, cause);

        this.host = host;
    }

    public SSLPinningCertificateException(@h0 String host, Throwable cause) {
        super(cause);

        this.host = host;
    }
}
