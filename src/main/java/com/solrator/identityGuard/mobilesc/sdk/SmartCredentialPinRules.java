package com.solrator.identityGuard.mobilesc.sdk;

/**
 * The PIN rules of a smart credential's card: minimum length, and for digits, lower case, upper
 * case and special characters whether each is required (at least one), allowed or not allowed.
 */
public class SmartCredentialPinRules {

    private PinRulesValue digitPolicy = PinRulesValue.ALLOWED;
    private PinRulesValue lowercasePolicy = PinRulesValue.ALLOWED;
    private PinRulesValue uppercasePolicy = PinRulesValue.ALLOWED;
    private PinRulesValue specialCharactersPolicy = PinRulesValue.ALLOWED;
    private int minimumLength;
    private boolean pinUpdateAllowed;

    public PinRulesValue getDigitPolicy() {
        return digitPolicy;
    }

    public void setDigitPolicy(PinRulesValue digitPolicy) {
        this.digitPolicy = digitPolicy;
    }

    public PinRulesValue getLowercasePolicy() {
        return lowercasePolicy;
    }

    public void setLowercasePolicy(PinRulesValue lowercasePolicy) {
        this.lowercasePolicy = lowercasePolicy;
    }

    public PinRulesValue getUppercasePolicy() {
        return uppercasePolicy;
    }

    public void setUppercasePolicy(PinRulesValue uppercasePolicy) {
        this.uppercasePolicy = uppercasePolicy;
    }

    public PinRulesValue getSpecialCharactersPolicy() {
        return specialCharactersPolicy;
    }

    public void setSpecialCharactersPolicy(PinRulesValue specialCharactersPolicy) {
        this.specialCharactersPolicy = specialCharactersPolicy;
    }

    public int getMinimumLength() {
        return minimumLength;
    }

    public void setMinimumLength(int minimumLength) {
        this.minimumLength = minimumLength;
    }

    public void setIsPinUpdateAllowed(boolean pinUpdateAllowed) {
        this.pinUpdateAllowed = pinUpdateAllowed;
    }

    /** True when a PIN can only hold digits. */
    public boolean canUseNumericKeyboard() {
        return digitPolicy != PinRulesValue.NOT_ALLOWED && lowercasePolicy == PinRulesValue.NOT_ALLOWED
                && uppercasePolicy == PinRulesValue.NOT_ALLOWED && specialCharactersPolicy == PinRulesValue.NOT_ALLOWED;
    }

    public boolean doesPinMatchAllPolicies(String pin) {
        return doesPinMatchLengthPolicy(pin) && doesPinMatchDigitPolicy(pin) && doesPinMatchLowercasePolicy(pin)
                && doesPinMatchUppercasePolicy(pin) && doesPinMatchSpecialCharactersPolicy(pin);
    }

    public boolean doesPinMatchLengthPolicy(String pin) {
        return pin.length() >= minimumLength;
    }

    public boolean doesPinMatchDigitPolicy(String pin) {
        return matches(digitPolicy, count(pin, CharClass.DIGIT));
    }

    public boolean doesPinMatchLowercasePolicy(String pin) {
        return matches(lowercasePolicy, count(pin, CharClass.LOWER));
    }

    public boolean doesPinMatchUppercasePolicy(String pin) {
        return matches(uppercasePolicy, count(pin, CharClass.UPPER));
    }

    public boolean doesPinMatchSpecialCharactersPolicy(String pin) {
        return matches(specialCharactersPolicy, count(pin, CharClass.SPECIAL));
    }

    private enum CharClass { DIGIT, LOWER, UPPER, SPECIAL }

    private static int count(String pin, CharClass charClass) {
        int n = 0;
        for (char c : pin.toCharArray()) {
            CharClass actual = Character.isDigit(c) ? CharClass.DIGIT : Character.isLowerCase(c) ? CharClass.LOWER
                    : Character.isUpperCase(c) ? CharClass.UPPER : CharClass.SPECIAL;
            if (actual == charClass) {
                n++;
            }
        }
        return n;
    }

    private static boolean matches(PinRulesValue policy, int count) {
        if (policy == PinRulesValue.REQUIRED) {
            return count > 0;
        }
        if (policy == PinRulesValue.NOT_ALLOWED) {
            return count == 0;
        }
        return true;
    }
}
