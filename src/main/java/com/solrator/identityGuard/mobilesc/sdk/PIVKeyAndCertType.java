package com.solrator.identityGuard.mobilesc.sdk;

/**
 * The PIV key and certificate slots a caller can ask for; the type code is the slot's position
 * in the card's container lists (the same values as the SmartCredentialSDK constants).
 */
public enum PIVKeyAndCertType {
    PIV_AUTH(SmartCredentialSDK.PIV_AUTH),
    DIGITAL_SIGN(SmartCredentialSDK.DIGITAL_SIGN),
    ENCRYPT(SmartCredentialSDK.ENCRYPT),
    CARD_AUTH(SmartCredentialSDK.CARD_AUTH),
    RETIRED_CERTS(SmartCredentialSDK.RETIRED_CERTS);

    private final int typeCode;

    PIVKeyAndCertType(int typeCode) {
        this.typeCode = typeCode;
    }

    public int getTypeCode() {
        return typeCode;
    }
}
