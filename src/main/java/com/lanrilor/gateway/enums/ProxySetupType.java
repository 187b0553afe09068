package com.lanrilor.gateway.enums;

/**
 * An enumeration type that specifies the proxy type
 */
public enum ProxySetupType {
    /**
     * Ways the proxy can be set up, including none.
     */
    NONE, BASIC_USERNAME_PASSWORD, MAG, TUNNEL, PACV2
}
