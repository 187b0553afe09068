package com.lanrilor.sdk.certificate;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

/**
 * Public SDK interface for checking to see if we have a certificate available or the process of fetching one
 */
public interface CertificateRepository {
    /**
     * Default values for the SCEP pending-certificate retry count and the poll interval.
     */
    int DEFAULT_RETRY_COUNT = 10;
    /**
     * The interval is in whatever unit the implementation uses; the value shown carries no unit.
     */
    int DEFAULT_POLL_INTERVAL = 5;

    /**
     * Clear all stored certificates
     */
    void clearCache();

    /**
     * Returns whether the device is enrolled for certificates
     *
     * @return whether the device is enrolled for certificates
     */
    boolean isEnrolled();

    /**
     * Add an observer to be notified when a fetch has completed
     *
     * @param observer the observer to be added
     */
    void addListener(CertificateFetchListener observer);

    /**
     * Set the number of retries to do in order to fetch a certificate
     *
     * @param retryCount the number of times to retry
     */
    void setRetryCount(int retryCount);

    /**
     * Indicates whether there is a currently pending fetch request
     */
    boolean isFetching();

    /**
     * Indicates whether we have a certificate for a specific issuer locally
     *
     * @param certificateIssuer the certificate issuer
     * @return true if a certificate is available
     */
    boolean hasCertificate(String certificateIssuer);

    /**
     * Remove a listener so that it is no longer notified of fetches
     *
     * @param listener the listener to remove
     */
    void removeListener(CertificateFetchListener listener);

    /**
     * Set the frequency to poll the server for a pending certificate
     *
     * @param interval the frequency to poll the server for a pending certificate
     */
    void setPollInterval(int interval);

    /**
     * Get the certificate
     *
     * @return the certificate
     */
    @Deprecated
    @NonNull
    @WorkerThread
    CertificateFetchResult getCertificate();

    /**
     * Fetch (if necessary) the certificate for a specific alias
     *
     * @param certificateIssuer the alias
     * @return the certificate
     */
    @NonNull
    @WorkerThread
    CertificateFetchResult getCertificateForAlias(String certificateIssuer);
}
