/*
 * Holds the username, the token with its expiry, the server URL and the escrow key bytes that
 * escrow requests are given; each value has a getter and a setter.
 */
package com.lanrilor.keymanagement.unifiedpin.contract;

/**
 * Configuration related to the Unified Pin Component
 */
public interface UnifiedPinConfig {

    String getUsername();
    void setUsername(String username);

    String getToken();
    long getTokenExpiry();
    void setToken(String token);

    String getServerUrl();
    void setEscrowKey(byte[] escrowKey);
    void setTokenExpiry(long tokenExpiry);

    void setServerUrl(String serverUrl);
    byte[] getEscrowKey();

}
