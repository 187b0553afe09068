/*
 * Carries the passcode policy values as a Gson model nested in AuthMetaData: authentication type,
 * mode, failed-attempt cap, minimum length and complexity, simple-passcode flag, maximum age,
 * history limit and timeout. Equality is defined over all nine fields, so two instances parsed
 * from different JSON strings compare equal when every setting matches. hashCode is built from the
 * same fields, so equal objects hash alike.
 */
package com.lanrilor.login.ui.jsonmodel;

import com.lanrilor.util.ObjectUtils;
import com.google.gson.annotations.SerializedName;

public class PasscodeSettingMetadata
{
    @SerializedName("mAuthenticationType")
    public int mAuthenticationType;

    @SerializedName("mPasscodeMode")
    public int mPasscodeMode;

    @SerializedName("mMaxFailedAttempts")
    public int mMaxFailedAttempts;

    @SerializedName("mMinPasscodeLength")
    public int mMinPasscodeLength;

    @SerializedName("mMinComplexChars")
    public int mMinComplexChars;

    @SerializedName("mAllowSimple")
    public boolean mAllowSimple;

    @SerializedName("mMaxPasscodeAge")
    public long mMaxPasscodeAge;

    @SerializedName("mPasscodeHistoryLimit")
    public int mPasscodeHistoryLimit;

    @SerializedName("mPasscodeTimeoutInMinutes")
    public long mPasscodeTimeoutInMinutes;

    /**
     * Leaves every int and long at 0 and mAllowSimple false; Gson uses this constructor when
     * parsing, so JSON that lacks a key yields these defaults.
     */
    public PasscodeSettingMetadata()
    {

    }

    public PasscodeSettingMetadata(final int mAuthenticationType, int mPasscodeMode, int mMaxFailedAttempts, int mMinPasscodeLength, int mMinComplexChars, boolean mAllowSimple, long mMaxPasscodeAge, int mPasscodeHistoryLimit, long mPasscodeTimeoutInMinutes)
    {
        this.mAuthenticationType = mAuthenticationType;
        this.mPasscodeMode = mPasscodeMode;
        this.mMaxFailedAttempts = mMaxFailedAttempts;
        this.mMinPasscodeLength = mMinPasscodeLength;
        this.mMinComplexChars = mMinComplexChars;
        this.mAllowSimple = mAllowSimple;
        this.mMaxPasscodeAge = mMaxPasscodeAge;
        this.mPasscodeHistoryLimit = mPasscodeHistoryLimit;
        this.mPasscodeTimeoutInMinutes = mPasscodeTimeoutInMinutes;
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
        {
            return true;
        }
        // Comparing getClass rather than using instanceof means a subclass instance is never equal
        // to a plain one, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        final PasscodeSettingMetadata that = (PasscodeSettingMetadata) o;
        // Any field added to the class must be added both here and in hashCode, or equal objects
        // could hash differently.
        return mAuthenticationType == that.mAuthenticationType &&
                mPasscodeMode == that.mPasscodeMode &&
                mMaxFailedAttempts == that.mMaxFailedAttempts &&
                mMinPasscodeLength == that.mMinPasscodeLength &&
                mMinComplexChars == that.mMinComplexChars &&
                mAllowSimple == that.mAllowSimple &&
                mMaxPasscodeAge == that.mMaxPasscodeAge &&
                mPasscodeHistoryLimit == that.mPasscodeHistoryLimit &&
                mPasscodeTimeoutInMinutes == that.mPasscodeTimeoutInMinutes;
    }

    @Override
    public int hashCode()
    {
        // Passes the same nine fields that equals compares, in the same order.
        return ObjectUtils.hash(mAuthenticationType, mPasscodeMode, mMaxFailedAttempts, mMinPasscodeLength, mMinComplexChars, mAllowSimple, mMaxPasscodeAge, mPasscodeHistoryLimit, mPasscodeTimeoutInMinutes);
    }

    @Override
    public String toString()
    {
        return "PasscodeSettingMetadata{" +
                "mAuthenticationType=" + mAuthenticationType +
                ", mPasscodeMode=" + mPasscodeMode +
                ", mMaxFailedAttempts=" + mMaxFailedAttempts +
                ", mMinPasscodeLength=" + mMinPasscodeLength +
                ", mMinComplexChars=" + mMinComplexChars +
                ", mAllowSimple=" + mAllowSimple +
                ", mMaxPasscodeAge=" + mMaxPasscodeAge +
                ", mPasscodeHistoryLimit=" + mPasscodeHistoryLimit +
                ", mPasscodeTimeoutInMinutes=" + mPasscodeTimeoutInMinutes +
                '}';
    }
}
