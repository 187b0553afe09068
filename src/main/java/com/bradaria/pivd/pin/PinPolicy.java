package com.bradaria.pivd.pin;

import android.text.SpannableStringBuilder;

import androidx.annotation.g0;

public interface PinPolicy
{
    /**
     * Bounds used to clamp configured PIN minimums; the default length is 6.
     */
    int MIN_PIN_LENGTH = 6;
    int MAX_PIN_LENGTH = 127;

    boolean meetsDuplicateRule(@g0 char[] pin);

    boolean meetsSequentialRule(@g0 char[] pin);

    boolean canUseNumericKeyboard();

    String getDuplicateRuleText();

    String getSequentialRuleText();

    void verifyPin(@g0 char[] pin);

    boolean meetsAllRules(@g0 char[] pin);

    boolean meetsUppercaseMinimum(@g0 char[] pin);

    boolean meetsLowercaseMinimum(@g0 char[] pin);

    boolean meetsSpecialCharMinimum(@g0 char[] pin);

    boolean meetsDigitMinimum(@g0 char[] pin);

    boolean meetsLengthMinimum(@g0 char[] pin);

    String getLowercaseRuleText();

    String getUppercaseRuleText();

    String getSpecialCharRuleText();

    String getDigitRuleText();

    String getLengthRuleText();

    SpannableStringBuilder buildRequirementsText(@g0 char[] pin);

    /**
     * Runs asynchronously; the result arrives through PinPolicyCallback.onChangeResult.
     */
    void changePin(@g0 char[] currentPin, @g0 char[] newPin);
}
