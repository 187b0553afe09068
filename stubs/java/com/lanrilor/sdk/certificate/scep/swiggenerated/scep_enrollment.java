// Stand-in for the SWIG binding of libscep (native library not available): the enrollment
// parameters.
package com.lanrilor.sdk.certificate.scep.swiggenerated;

public class scep_enrollment {
    private scep_string subjectName = new scep_string();
    private scep_string subjectAltName = new scep_string();
    private scep_string csrChallengePassword = new scep_string();
    private scep_string pkcs12Password = new scep_string();
    private long keyUsageFlags;
    private long keySize;

    public void setSubject_name(scep_string value) {
        subjectName = value;
    }

    public scep_string getSubject_name() {
        return subjectName;
    }

    public void setSubject_alt_name(scep_string value) {
        subjectAltName = value;
    }

    public scep_string getSubject_alt_name() {
        return subjectAltName;
    }

    public void setCsr_challenge_password(scep_string value) {
        csrChallengePassword = value;
    }

    public scep_string getCsr_challenge_password() {
        return csrChallengePassword;
    }

    public void setPkcs12_password(scep_string value) {
        pkcs12Password = value;
    }

    public scep_string getPkcs12_password() {
        return pkcs12Password;
    }

    public void setKey_usage_flags(long value) {
        keyUsageFlags = value;
    }

    public long getKey_usage_flags() {
        return keyUsageFlags;
    }

    public void setKey_size(long value) {
        keySize = value;
    }

    public long getKey_size() {
        return keySize;
    }
}
