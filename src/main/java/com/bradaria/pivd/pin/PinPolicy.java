/*
 * Contract for a PIN rule set: per-class checks on a char array, one display text per rule where
 * empty or null means no rule, a combined requirements list, and asynchronous verify and change
 * whose results go to a PinPolicyCallback.
 */
package com.bradaria.pivd.pin;

import android.text.SpannableStringBuilder;

import androidx.annotation.NonNull;

public interface PinPolicy
{
    /**
     * Bounds DefaultPinPolicy uses when range-checking configured minimums; 127 also caps each
     * character-class count.
     */
    int MIN_PIN_LENGTH = 6;
    int MAX_PIN_LENGTH = 127;

    boolean meetsDuplicateRule(@NonNull char[] pin);

    boolean meetsSequentialRule(@NonNull char[] pin);

    boolean canUseNumericKeyboard();

    String getDuplicateRuleText();

    String getSequentialRuleText();

    void verifyPin(@NonNull char[] pin);

    boolean meetsAllRules(@NonNull char[] pin);

    boolean meetsUppercaseMinimum(@NonNull char[] pin);

    boolean meetsLowercaseMinimum(@NonNull char[] pin);

    boolean meetsSpecialCharMinimum(@NonNull char[] pin);

    boolean meetsDigitMinimum(@NonNull char[] pin);

    boolean meetsLengthMinimum(@NonNull char[] pin);

    String getLowercaseRuleText();

    String getUppercaseRuleText();

    String getSpecialCharRuleText();

    String getDigitRuleText();

    String getLengthRuleText();

    SpannableStringBuilder buildRequirementsText(@NonNull char[] pin);

    void changePin(@NonNull char[] currentPin, @NonNull char[] newPin);
}
