/*
 * Receives verify and change outcomes; the pin is the accepted one on success and null otherwise.
 */
package com.bradaria.pivd.pin;

public interface PinPolicyCallback
{
    void onVerifyResult(boolean success, char[] pin);

    void onChangeResult(boolean success, char[] pin);
}
