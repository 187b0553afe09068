package com.solrator.identityGuard.mobilesc.sdk;

/**
 * What an update returns: the server policy and the PIN it set.
 */
public class UpdateResult {

    private boolean allowUnsecuredDevice;
    private PinPromptPolicy pinPromptPolicy;
    private int pinSessionTimeout;
    private String pin;
    private boolean pinChangeRequired;
    private boolean encode;

    public boolean getAllowUnsecuredDevice() {
        return allowUnsecuredDevice;
    }

    public void setAllowUnsecuredDevice(boolean allowUnsecuredDevice) {
        this.allowUnsecuredDevice = allowUnsecuredDevice;
    }

    public PinPromptPolicy getPinPromptPolicy() {
        return pinPromptPolicy;
    }

    public void setPinPromptPolicy(PinPromptPolicy pinPromptPolicy) {
        this.pinPromptPolicy = pinPromptPolicy;
    }

    public int getPinSessionTimeout() {
        return pinSessionTimeout;
    }

    public void setPinSessionTimeout(int pinSessionTimeout) {
        this.pinSessionTimeout = pinSessionTimeout;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setPinChangeRequired(boolean pinChangeRequired) {
        this.pinChangeRequired = pinChangeRequired;
    }

    public void setEncode(boolean encode) {
        this.encode = encode;
    }
}
