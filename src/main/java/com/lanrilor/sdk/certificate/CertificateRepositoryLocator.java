package com.lanrilor.sdk.certificate;

import org.koin.java.KoinJavaComponent;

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
        return KoinJavaComponent.get(CertificateRepositoryLocator.class);
    }

    /**
     * Get access to the certificate repository
     */
    public CertificateRepository getRepository() {
        // The repository is always the SCEP certificate fetcher.
        return KoinJavaComponent.get(ScepCertificateFetcher.class);
    }
}
