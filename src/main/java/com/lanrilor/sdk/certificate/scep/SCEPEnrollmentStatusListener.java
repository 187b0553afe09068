package com.lanrilor.sdk.certificate.scep;

import java.util.List;

/**
 * Callbacks for the success, pending and failure results of a SCEP enrollment.
 */

public interface SCEPEnrollmentStatusListener {

    void onFailure(int errorCode, String errorMessage);

    void onPending(List<String> certificateChain, String privateKey);

    void onSuccess(SCEPKeyStore keyStore);
}
