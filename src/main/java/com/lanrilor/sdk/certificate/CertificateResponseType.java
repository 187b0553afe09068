package com.lanrilor.sdk.certificate;

/**
 * How the console answers a certificate request: SCEP enrollment data to enrol with, or the
 * certificate itself.
 */
public enum CertificateResponseType {
    SCEP,
    CERTIFICATE
}
