package com.lanrilor.sdk.certificate.scep;

import com.lanrilor.sdk.certificate.scep.logging.SCEPLog;
import com.lanrilor.sdk.certificate.scep.network.UCharVectorInputStream;
import com.lanrilor.sdk.certificate.scep.swiggenerated.SCEPCertificateVector;
import com.lanrilor.sdk.certificate.scep.swiggenerated.SCEPEnrollment;
import com.lanrilor.sdk.certificate.scep.swiggenerated.UCharVector;
import com.lanrilor.sdk.certificate.scep.swiggenerated.scep_enrollment;
import com.lanrilor.sdk.certificate.scep.swiggenerated.scep_string;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as a bridge between the statically defined swig operations and the user-facing methods to acquire a SCEP certificate
 */
public class SCEPEnrollmentSWIGWrapper extends SCEPEnrollment {

    private static final String TAG = "SCEPEnrollmentWrapper";

    private SCEPEnrollmentDataModel enrollmentInfo;
    private SCEPEnrollmentStatusListener statusListener;
    private char[] pkcs12Password;

    public SCEPEnrollmentSWIGWrapper(SCEPEnrollmentDataModel enrollmentInfo, SCEPEnrollmentStatusListener statusListener, char[] pkcs12Password) {
        // The enrollment URL is given to the native object when it is constructed, so it cannot
        // change for this wrapper.
        super(enrollmentInfo.getEnrollmentUrl());
        this.enrollmentInfo = enrollmentInfo;
        this.statusListener = statusListener;
        this.pkcs12Password = pkcs12Password;
    }

    private List<String> getCertificateList(SCEPCertificateVector pendingCertChain) {
        List<String> certificateChain = new ArrayList<String>();
        for (int i = 0; i < pendingCertChain.size(); i++) {
            certificateChain.add(pendingCertChain.get(i));
        }

        return certificateChain;
    }

    private scep_enrollment getScepEnrollmentParams() {
        scep_enrollment enrollmentParams = new scep_enrollment();
        enrollmentParams.setSubject_name(toSCEPString(enrollmentInfo.getSubjectName()));
        enrollmentParams.setSubject_alt_name(toSCEPString(enrollmentInfo.getSubjectAlternativeName()));
        enrollmentParams.setCsr_challenge_password(toSCEPString(enrollmentInfo.getChallenge()));

        // The password char array is copied into an immutable String before it goes to native
        // code.
        enrollmentParams.setPkcs12_password(toSCEPString(new String(pkcs12Password)));
        // The key type from the model is not passed to the native parameters; only the size and
        // usage flags are.
        enrollmentParams.setKey_usage_flags(enrollmentInfo.getKeyUsageFlags());
        enrollmentParams.setKey_size(enrollmentInfo.getKeySize());
        return enrollmentParams;
    }

    private scep_string toSCEPString(String value) {

        // A null value is passed on as an empty string
        if (value == null) {
            value = "";
        }

        scep_string scepString = new scep_string();
        scepString.setData(value);
        // The length is the byte length of the UTF-8 encoded text.
        scepString.setData_len(value.getBytes(StandardCharsets.UTF_8).length);
        return scepString;
    }

    public void enroll() {
        scep_enrollment scepParams = getScepEnrollmentParams();
        SCEPLog.d(TAG, "Starting SCEP enrollment for: " + enrollmentInfo.getSubjectName());
        enroll(scepParams);
    }

    /**
     * Callback method for when the SCEP enrollment fails
     *
     * @param error_code    A numeric error code that can be used to identify the error that ocurred
     * @param error_message A text description of the failure that occurred with the SCEP Enrollment
     */
    @Override
    public void onFailure(int error_code, String error_message) {
        SCEPLog.e(TAG, "SCEP Enrollment failed");
        // Native code 1 is mapped to the SDK network error, with the native message appended to
        // its description.
        if (error_code == 1) {
            statusListener.onFailure(SCEPError.NETWORK_ERROR.getErrorCode(), SCEPError.NETWORK_ERROR.getErrorDescription() + error_message);
        } else {
            statusListener.onFailure(error_code, error_message);
        }
    }

    /**
     * Callback method for when the SCEP enrollment is pending
     *
     * @param pendingCertChain A list of certificates that are currently pending for the SCEP enrollment.
     * @param pendingKey       Private key that is associated with the currently pending certificate.
     */
    @Override
    public void onPending(SCEPCertificateVector pendingCertChain, String pendingKey) {
        SCEPLog.d(TAG, "SCEP Enrollment pending.");
        List<String> certificateChain = getCertificateList(pendingCertChain);
        statusListener.onPending(certificateChain, pendingKey);
    }

    /**
     * Callback method for when the SCEP enrollment succeeds
     *
     * @param keyStore the PKCS12 key store data
     */
    @Override
    public void onSuccess(UCharVector keyStore) {
        UCharVectorInputStream keyStoreInputStream = new UCharVectorInputStream(keyStore);

        try {
            KeyStore pkcs12KeyStore = KeyStore.getInstance("PKCS12");
            // The same password that protected the native PKCS12 output is used to open it, and it
            // is kept with the store for callers.
            pkcs12KeyStore.load(keyStoreInputStream, pkcs12Password);

            SCEPLog.d(TAG, "SCEP Enrollment succeeded");
            statusListener.onSuccess(new SCEPKeyStore(pkcs12KeyStore, pkcs12Password));

        } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException e) {
            SCEPLog.e(TAG, "Error reading PKCS12 Keystore after successful SCEP enrollment", e);
            // A key store that cannot be read is reported as failure even though the native
            // enrollment succeeded.
            statusListener.onFailure(SCEPError.KEYSTORE_ERROR.getErrorCode(), SCEPError.KEYSTORE_ERROR.getErrorDescription());
        }
    }

    /**
     * Poll the desired SCEP server for a pending certificate
     *
     * @param pendingInfo Information necessary for the poll operation
     */
    public void poll(SCEPPendingInfo pendingInfo) {
        scep_enrollment scepParams = getScepEnrollmentParams();
        SCEPCertificateVector scepCertificateVector = new SCEPCertificateVector();
        for (String certPEM : pendingInfo.getCertificateChain()) {
            scepCertificateVector.add(certPEM);
        }

        poll(scepParams, scepCertificateVector, pendingInfo.getPrivateKey());
    }

    static {
        System.loadLibrary("scep");
    }
}
