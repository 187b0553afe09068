/*
 * CertificateException that also carries the host whose certificate failed pinning. Its four
 * constructors mirror the standard message and cause combinations. Each constructor stores the
 * nullable host unchanged.
 */
package com.lanrilor.certpinning;

import androidx.annotation.Nullable;

import java.security.cert.CertificateException;

public class SSLPinningCertificateException extends CertificateException {
    /**
     * Public and final, so a handler can read the host straight from the caught exception.
     */
    @Nullable
    public final String host;

    public SSLPinningCertificateException(@Nullable String host) {
        super();

        this.host = host;
    }

    public SSLPinningCertificateException(@Nullable String host, String msg) {
        super(msg);

        this.host = host;
    }

    public SSLPinningCertificateException(@Nullable String host, String msg, Throwable cause) {
        super(msg, cause);

        this.host = host;
    }

    public SSLPinningCertificateException(@Nullable String host, Throwable cause) {
        super(cause);

        this.host = host;
    }
}
