// Stand-in for the SCEP client library (libscep and its Java layer, not available).
package com.lanrilor.sdk.certificate.scep;

public enum SCEPEnrollmentStatus {
    SUCCESS, PENDING, FAILURE
}
