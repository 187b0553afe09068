package com.pspdfkit.internal;

import androidx.annotation.NonNull;

import com.pspdfkit.internal.jni.NativeX509Certificate;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Hands X.509 certificates to the native layer in their DER form.
 */
public final class CertificateConverter {

    private CertificateConverter() {
    }

    /**
     * @param checkValidity when set, a certificate outside its validity period is refused.
     */
    @NonNull
    public static NativeX509Certificate toNativeCertificate(@NonNull X509Certificate certificate, boolean checkValidity)
            throws CertificateEncodingException {
        if (checkValidity) {
            try {
                certificate.checkValidity();
            } catch (CertificateException e) {
                throw new CertificateEncodingException(e);
            }
        }
        return NativeX509Certificate.createFromData(certificate.getEncoded());
    }
}
