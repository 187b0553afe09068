/*
 * Two PIV-D configuration choices, each carrying the string code that getValue returns.
 */
package com.bradaria.pivd.enums;

/**
 * Available PIV-D configuration values.
 *
 */

public enum PIVDConfig
{
    NO_ACTION("0"),
    USE_OTP("1");

    private final String value;
    PIVDConfig(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
