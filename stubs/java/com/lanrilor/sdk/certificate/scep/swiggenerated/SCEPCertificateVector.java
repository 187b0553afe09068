// Stand-in for the SWIG binding of libscep (native library not available): a vector of PEM
// certificates.
package com.lanrilor.sdk.certificate.scep.swiggenerated;

import java.util.ArrayList;
import java.util.List;

public class SCEPCertificateVector {
    private final List<String> certificates = new ArrayList<>();

    public long size() {
        return certificates.size();
    }

    public String get(int index) {
        return certificates.get(index);
    }

    public void add(String certificatePem) {
        certificates.add(certificatePem);
    }
}
