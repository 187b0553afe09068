package com.lanrilor.sdk.certificate.scep;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;

import com.lanrilor.sdk.certificate.scep.logging.SCEPLog;

import java.util.List;

/**
 * Defines operations to get SCEP certificate by calling SCEP library jni wrapper.
 */

public class SCEPEnrollmentHelper implements SCEPEnrollmentStatusListener {

    /**
     * Holds the result of the last enroll or poll. The wrapper reports it through the callbacks,
     * synchronously within that call as far as this class is concerned.
     */
    private static final String TAG = "SCEPEnrollmentHelper";

    private SCEPEnrollmentStatus enrollmentStatus;
    private SCEPPendingInfo pendingInfo;
    private SCEPError scepError;
    private SCEPEnrollmentSWIGWrapper scepEnrollmentWrapper;
    private SCEPKeyStore scepKeyStore;

    public SCEPEnrollmentHelper() {
        SCEPLog.d(TAG, "SCEP Library version: 1.0.16.1-SNAPSHOT");
    }

    /**
     * Enroll for SCEP certificate
     *
     * @param enrollmentData Contains all the data needed for enrollment
     */
    @WorkerThread
    public void enroll(SCEPEnrollmentDataModel enrollmentData, char[] pkcs12Password){
        scepEnrollmentWrapper = new SCEPEnrollmentSWIGWrapper(enrollmentData, this, pkcs12Password);
        scepEnrollmentWrapper.enroll();
    }

    /**
     * Get the enrollment status after a SCEP enrollment;
     *
     * @return Enrollment status
     */
    public SCEPEnrollmentStatus getEnrollmentStatus() {
        return enrollmentStatus;
    }

    /**
     * Get the {@link SCEPError} after a failed SCEP enrollment
     *
     * @return the SCEP error
     */
    public SCEPError getSCEPError() {
        return scepError;
    }

    /**
     * Get the {@link SCEPKeyStore} after the enrollment succeeded
     *
     * @return the SCEP key store
     */
    public SCEPKeyStore getSCEPKeyStore() {
        return scepKeyStore;
    }

    /**
     * Get the {@link SCEPPendingInfo} after a SCEP enrollment is pending
     *
     * @return the pending info
     */
    public
    @Nullable
    SCEPPendingInfo getSCEPPendingInfo() {
        return pendingInfo;
    }

    @Override
    public void onFailure(int error_code, String error_message) {
        SCEPLog.e(TAG, "Error retrieving SCEP certificate. Error Code: " + error_code + ", Desc: " + error_message);
        scepError = new SCEPError(error_code, error_message);

        enrollmentStatus = SCEPEnrollmentStatus.FAILURE;
    }

    @Override
    public void onPending(List<String> certificate_chain, String private_key) {
        pendingInfo = new SCEPPendingInfo(certificate_chain, private_key);

        enrollmentStatus = SCEPEnrollmentStatus.PENDING;
    }

    @Override
    public void onSuccess(SCEPKeyStore scepKeyStore) {
        this.scepKeyStore = scepKeyStore;

        enrollmentStatus = SCEPEnrollmentStatus.SUCCESS;
    }

    /**
     * Poll for SCEP certificate
     *
     * @param enrollmentInfo SCEP enrollment data
     * @param pendingInfo    Pending SCEP info, which contains certificate chain and private key.
     */
    public void poll(SCEPEnrollmentDataModel enrollmentInfo, char[] pkcs12Password, SCEPPendingInfo pendingInfo) {
        // Polling sends the pending chain and private key from an earlier PENDING result back to
        // the native library.
        scepEnrollmentWrapper = new SCEPEnrollmentSWIGWrapper(enrollmentInfo, this, pkcs12Password);
        scepEnrollmentWrapper.poll(pendingInfo);
    }

    /**
     * Only for testing purpose
     */
    @VisibleForTesting(otherwise = VisibleForTesting.NONE)
    protected void setSCEPEnrollmentWrapper(SCEPEnrollmentSWIGWrapper scepEnrollmentWrapper) {
        this.scepEnrollmentWrapper = scepEnrollmentWrapper;
    }
}
