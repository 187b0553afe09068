package com.lanrilor.keymanagement.unifiedpin.contract;

/**
 * Configuration related to the Unified Pin Component
 */
public interface UnifiedPinConfig {

    String getUserAgent();
    void setConsoleVersion(String consoleVersion);

    String getConsoleVersion();
    long getEnrollmentId();
    void setUserAgent(String userAgent);

    String getServerUrl();
    /**
     * The HMAC is supplied here alongside the console version, user agent, enrollment id and server
     * URL that the escrow request is built from.
     */
    void setHmac(byte[] hmac);
    void setEnrollmentId(long enrollmentId);

    void setServerUrl(String serverUrl);
    byte[] getHmac();

}
