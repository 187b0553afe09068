package com.lanrilor.sdk;

import com.lanrilor.bizlib.model.CertificateDefinition;

import java.util.List;

/**
 * This interface is used to receive the certificate download.
 *
 */
public interface CertificateCallback {
    /**
     * Receives the list sent from the service.
     */
    void deliverCertificates(List<CertificateDefinition> list);
}
