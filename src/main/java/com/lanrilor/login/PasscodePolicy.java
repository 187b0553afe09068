/*
 * Read-only wrapper around a PasscodeSettingMetadata. The nine-argument constructor builds the
 * metadata from raw policy values, the other constructor wraps a given instance, and every getter
 * returns the matching metadata field as stored.
 */
package com.lanrilor.login;

import com.lanrilor.login.ui.jsonmodel.PasscodeSettingMetadata;

public class PasscodePolicy {

    /**
     * Codes compared with the metadata's authentication type and AuthMetaData.authType;
     * SDKLoginSettingsHelper treats 0 as disabled.
     */
    public static final int AUTH_TYPE_BIOMETRIC = 0x02;
    public static final int AUTH_TYPE_PASSCODE = 0x01;

    /**
     * Both constructors overwrite this default instance.
     */
    private PasscodeSettingMetadata metadata = new PasscodeSettingMetadata();

    public PasscodePolicy(int authenticationType, int passcodeMode, int maxFailedAttempts, int mMinPasscodeLength,
                          int mMinComplexChars, boolean allowSimple, long maxPasscodeAge, int passcodeHistoryLimit, long passcodeTimeoutInMinutes) {
        metadata = new PasscodeSettingMetadata(authenticationType, passcodeMode, maxFailedAttempts, mMinPasscodeLength,
                mMinComplexChars, allowSimple, maxPasscodeAge, passcodeHistoryLimit, passcodeTimeoutInMinutes);
    }

    /**
     * Keeps the given reference, so later changes to it show through the getters. With null, every
     * getter except getMetadata throws.
     */
    public PasscodePolicy(PasscodeSettingMetadata metadata) {
        this.metadata = metadata;
    }

    public int getAuthenticationType() {
        return metadata.mAuthenticationType;
    }

    public int getMaxFailedAttempts() {
        return metadata.mMaxFailedAttempts;
    }

    public long getMaxPasscodeAge() {
        return metadata.mMaxPasscodeAge;
    }

    /**
     * Returns the held object itself; the helper stores it into AuthMetaData and compares it with
     * equals.
     */
    public PasscodeSettingMetadata getMetadata() {
        return metadata;
    }

    public int getMinComplexChars() {
        return metadata.mMinComplexChars;
    }

    public int getMinPasscodeLength() {
        return metadata.mMinPasscodeLength;
    }

    public int getPasscodeHistoryLimit() {
        return metadata.mPasscodeHistoryLimit;
    }

    public int getPasscodeMode() {
        return metadata.mPasscodeMode;
    }

    public long getPasscodeTimeoutInMinutes() {
        return metadata.mPasscodeTimeoutInMinutes;
    }

    public boolean isAllowSimple() {
        return metadata.mAllowSimple;
    }

}
