package com.mideria.myIDSecurityLibrary;

/**
 * This enumeration defines the authentication mechanisms supported by MyID for controlling
 * access to credential content
 */
@SuppressWarnings("unused")
public enum MyIdAuthenticationMechanisms {
    /**
     * Biometric Authentication using the default PIN as fallback on failure
     */
    BIO_WITH_PIN_FALLBACK(1),

    /**
     * Fingerprint Authentication using the default PIN as fallback on failure
     */
    FINGERPRINT_WITH_PIN_FALLBACK(2),

    /**
     * Authentication using the default PIN only
     */
    PIN_ONLY(3),

    /**
     * Biometric Authentication only
     */
    BIO_ONLY(4),

    /**
     * Fingerprint Authentication only
     */
    FINGERPRINT_ONLY(5);

    /**
     * These values are the ints passed to native code by SignDataHeadlessTask.
     */
    private int val;
    MyIdAuthenticationMechanisms(int val) {
        this.val = val;
    }

    public int getValue() { return val; }
}
