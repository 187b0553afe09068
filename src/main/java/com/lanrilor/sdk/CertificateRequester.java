/*
 * Requests certificates from the bound SDK service for one client and relays them to a
 * caller-supplied callback. requestCertificate fetches the shared service instance, throws
 * RemoteException when none is bound, and passes both identifiers with an internal stub. When the
 * service invokes that stub, the list goes straight to the CertificateCallback given at
 * construction.
 */
package com.lanrilor.sdk;

import android.os.RemoteException;
import android.util.Log;

import com.lanrilor.bizlib.model.CertificateDefinition;

import java.util.List;

public class CertificateRequester {
    private final ICertificateReceiver.CertificateReceiverStub callbackStub = new ICertificateReceiver.CertificateReceiverStub() {
        @Override
        public void onCertificatesReceived(List<CertificateDefinition> certificateDefinitionList) throws RemoteException {
            CertificateRequester.this.receiver.deliverCertificates(certificateDefinitionList);
        }
    };
    private String clientIdentifier;
    CertificateCallback receiver;
    private String secondaryIdentifier;

    public CertificateRequester(String clientIdentifier, String secondaryIdentifier, CertificateCallback certificateCallback) {
        this.clientIdentifier = clientIdentifier;
        this.secondaryIdentifier = secondaryIdentifier;
        this.receiver = certificateCallback;
    }

    public int requestCertificate() throws LanriLorSDKException, RemoteException {
        LanriLorSDKService serviceInstance = SDKManager.getLanriLorSDKServiceInstance();
        if (serviceInstance == null) {
            throw new RemoteException("SDK service not bound");
        }
        Log.i(LanriLorSDKConstants.LOG_TAG, "CertAuth: Request Cert from Service");
        // Returns the service's int result unchanged; the certificates themselves arrive
        // separately through callbackStub, not in this return value.
        return serviceInstance.requestCertificates(this.clientIdentifier, this.secondaryIdentifier, this.callbackStub);
    }
}
