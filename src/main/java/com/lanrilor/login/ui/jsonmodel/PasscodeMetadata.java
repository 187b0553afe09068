/*
 * Records traits of the passcode currently set (mode, simple-allowed flag, length, set time and
 * complex-character count), which PasscodeRules compares against the active policy to decide
 * whether the passcode still complies.
 */
package com.lanrilor.login.ui.jsonmodel;

import com.google.gson.annotations.SerializedName;

public class PasscodeMetadata
{
    @SerializedName("passcodeMode")
    public int passcodeMode;
    @SerializedName("allowSimple")
    public boolean allowSimple;
    @SerializedName("length")
    public int length;
    /**
     * Read as epoch milliseconds: PasscodeRules subtracts it from System.currentTimeMillis to get
     * the passcode's age in days.
     */
    @SerializedName("setTime")
    public long setTime;
    @SerializedName("complexCharsNumber")
    public int complexCharsNumber;

    public PasscodeMetadata(final int passcodeMode, final boolean allowSimple, final int length, final long setTime, final int complexCharsNumber)
    {
        this.passcodeMode = passcodeMode;
        this.allowSimple = allowSimple;
        this.length = length;
        this.setTime = setTime;
        this.complexCharsNumber = complexCharsNumber;
    }

    @Override
    public String toString()
    {
        return "PasscodeMetadata{" +
                "passcodeMode=" + passcodeMode +
                ", allowSimple=" + allowSimple +
                ", length=" + length +
                ", setTime=" + setTime +
                ", complexCharsNumber=" + complexCharsNumber +
                '}';
    }
}
