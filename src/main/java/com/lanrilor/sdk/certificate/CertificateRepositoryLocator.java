package com.lanrilor.sdk.certificate;

import m.d.d.a;

/**
 * Provide access to a certificate repository
 */
public class CertificateRepositoryLocator {
    /**
     * Get the locator instance
     *
     * @return the locator instance
     */
    public static CertificateRepositoryLocator getInstance() {
        return a.d(CertificateRepositoryLocator.class);
    }

    /**
     * Get access to the certificate repository
     */
    public CertificateRepository getRepository() {
        // The repository is always the SCEP certificate fetcher.
        return a.d(ScepCertificateFetcher.class);
    }
}
