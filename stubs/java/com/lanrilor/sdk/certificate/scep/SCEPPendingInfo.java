// Stand-in for the SCEP client library (libscep and its Java layer, not available): what a
// pending enrollment needs to poll later, the PEM certificate chain (self-signed requester
// certificate, then the CA certificate) and the PEM private key.
package com.lanrilor.sdk.certificate.scep;

import java.util.List;

public class SCEPPendingInfo {
    private final List<String> certificateChain;
    private final String privateKey;

    public SCEPPendingInfo(List<String> certificateChain, String privateKey) {
        this.certificateChain = certificateChain;
        this.privateKey = privateKey;
    }

    public List<String> getCertificateChain() {
        return certificateChain;
    }

    public String getPrivateKey() {
        return privateKey;
    }
}
