package com.lanrilor.sdk.certificate;

/**
 * Listener for when we fetch a certificate.
 */
public interface CertificateFetchListener {
    /**
     * Callback for when certificate is fetched
     *
     * @param certificateFetchResult The result
     */
    void onCertificateFetched(CertificateFetchResult certificateFetchResult);
}
