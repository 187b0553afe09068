package com.bradaria.pivd.enums;

/**
 * Using to indicate the entrust authentication method
 *
 */
public enum EntrustActivationMethod
{
    /**
     * Using the QR code to activate entrust
     */
    QR_CODE,

    /**
     * Using the deeplink to activate entrust
     */
    OPEN_URL
}
