package com.solrator.identityGuard.mobilesc.sdk;

/**
 * What a registration returns: the server policy and the credential id.
 */
public class RegistrationResult {

    private boolean allowUnsecuredDevice;
    private PinPromptPolicy pinPromptPolicy;
    private int pinSessionTimeout;
    private String smartCredentialId;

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

    public String getSmartCredentialId() {
        return smartCredentialId;
    }

    public void setSmartCredentialId(String smartCredentialId) {
        this.smartCredentialId = smartCredentialId;
    }
}
