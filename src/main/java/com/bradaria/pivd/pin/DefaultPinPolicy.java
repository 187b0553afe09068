/*
 * Checks a PIN against composition rules taken from the managed configuration bundle, and stores
 * or verifies the PIN as a hash through AppUtil. The constructor reads the configured minimums and
 * flags, then clampMinimums replaces any out-of-range value, so every rule method works on
 * normalized fields. Each meets* method checks one rule and the matching get*RuleText method
 * describes it, returning an empty string when the rule is inactive. buildRequirementsText pairs
 * each active rule's text with a met or unmet icon. changePin and verifyPin run off the caller's
 * thread on DefaultTaskQueue and report through the callback, which must be non-null before either
 * is called.
 */
package com.bradaria.pivd.pin;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.DrawableMarginSpan;

import androidx.annotation.NonNull;

import com.lanrilor.util.StringChecks;
import com.bradaria.pivd.AppUtil;
import com.bradaria.pivd.R;
import com.bradaria.pivd.task.PivdManagedConfig;

import java.util.concurrent.Callable;

import app.queue.DefaultTaskQueue;
import app.queue.TaskCallback;

public class DefaultPinPolicy implements PinPolicy
{
    private static final String TAG = "DefaultPinPolicy";

    private static final String PREFS_PACKAGE = "com.bradaria.pivd";
    private static final String KEY_PIN_LENGTH_MIN = "PinLengthMinimum";        //  Must be between 6 and 127
    private static final String KEY_PIN_NUMBERS_MIN = "PinNumbersMinimum";      //  Must be between 0 and 127
    private static final String KEY_PIN_UPPERCASE_MIN = "PinUppercaseMinimum";  //  Must be between 0 and 127
    private static final String KEY_PIN_LOWERCASE_MIN = "PinLowercaseMinimum";  //  Must be between 0 and 127
    private static final String KEY_PIN_SPECIAL_MIN = "PinSpecialCharMinimum";  //  Must be between 0 and 127
    /**
     * The two boolean keys name a disallow setting, while the fields below hold the inverse, so an
     * unset key leaves the rule allowed.
     */
    private static final String KEY_DISALLOW_DUPLICATE = "PinDisallowDuplicate";
    private static final String KEY_DISALLOW_SEQUENTIAL = "PinDisallowSequential";

    private Context context;
    private PinPolicyCallback callback;

    /**
     * A value of -1 means the bundle did not set the key; clampMinimums turns it into
     * MIN_PIN_LENGTH for the length and 0 for the character counts.
     */
    private int minLength = -1;
    private int minDigits = -1;
    private int minUppercase = -1;
    private int minLowercase = -1;
    private int minSpecialChars = -1;
    /**
     * Both default to true, so the duplicate and sequential rules stay off unless configuration
     * turns them on.
     */
    private boolean allowDuplicates = true;
    private boolean allowSequential = true;

    public DefaultPinPolicy(@NonNull Context context) {
        this(context, null);
    }

    public DefaultPinPolicy(@NonNull Context context, @NonNull PinPolicyCallback callback) {
        // Only the application context is kept, so later resource and drawable lookups do not
        // depend on the caller's context staying alive.
        this.context = context.getApplicationContext();
        this.callback = callback;
        // With no bundle, every field keeps its default and only the clamping below takes effect.
        Bundle managedConfigPalicy = PivdManagedConfig.getPivdBundle();
        if (managedConfigPalicy != null) {
            minLength = managedConfigPalicy.getInt(KEY_PIN_LENGTH_MIN, -1);
            minDigits = managedConfigPalicy.getInt(KEY_PIN_NUMBERS_MIN, -1);
            minUppercase = managedConfigPalicy.getInt(KEY_PIN_UPPERCASE_MIN, -1);
            minLowercase = managedConfigPalicy.getInt(KEY_PIN_LOWERCASE_MIN, -1);
            minSpecialChars = managedConfigPalicy.getInt(KEY_PIN_SPECIAL_MIN, -1);
            // The stored flag is negated: PinDisallowDuplicate = true gives allowDuplicates =
            // false.
            allowDuplicates = !managedConfigPalicy.getBoolean(KEY_DISALLOW_DUPLICATE, false);
            allowSequential = !managedConfigPalicy.getBoolean(KEY_DISALLOW_SEQUENTIAL, false);
        }
        // Clamping runs after the reads and also when no bundle exists, so a missing length of -1
        // becomes MIN_PIN_LENGTH.
        clampMinimums();
    }
    

    /**
     * An out-of-range value is reset to the default, not limited to the nearest bound: a digit
     * minimum of 200 becomes 0, not MAX_PIN_LENGTH.
     */
    private void clampMinimums() {
        //  Verify minimum values of the policy managed configurationing.
        //  The value has to be between specific ranges in order to be valid.
        //  Otherwise, it'll be defaulted instead
        if (minLength < PinPolicy.MIN_PIN_LENGTH || minLength > PinPolicy.MAX_PIN_LENGTH) {
            minLength = PinPolicy.MIN_PIN_LENGTH;
        }
        if (minDigits < 0 || minDigits > PinPolicy.MAX_PIN_LENGTH) {
            minDigits = 0;
        }
        if (minUppercase < 0 || minUppercase > PinPolicy.MAX_PIN_LENGTH) {
            minUppercase = 0;
        }
        if (minLowercase < 0 || minLowercase > PinPolicy.MAX_PIN_LENGTH) {
            minLowercase = 0;
        }
        if (minSpecialChars < 0 || minSpecialChars > PinPolicy.MAX_PIN_LENGTH) {
            minSpecialChars = 0;
        }
    }

    /**
     * The span runs from the first character of this requirement through its trailing newline, so
     * each line gets its own icon. The icon is drawn in the leading margin with 8 pixels of
     * padding.
     */
    private void appendRequirement(boolean met, String requirementText, SpannableStringBuilder stringBuilder) {
        int startingPosition = stringBuilder.length();
        stringBuilder.append(requirementText).append('\n');
        Drawable icon = context.getDrawable(met ? R.drawable.ic_action_selected : R.drawable.ic_action_unselected);
        stringBuilder.setSpan(new DrawableMarginSpan(icon, 8), startingPosition, stringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Returns an empty builder when count is 0, so buildRequirementsText skips that rule. For
     * count 2 the text is the "at least" string, then 2, then the rule's string, joined with
     * spaces.
     */
    private StringBuilder buildRequirementText(int stringResourceId, int count) {
        StringBuilder textBuilder = new StringBuilder();
        if (count > 0) {
            textBuilder.append(context.getString(R.string.pin_atleast)).append(' ');
            textBuilder.append(count).append(' ');
            textBuilder.append(context.getString(stringResourceId));
        }
        return textBuilder;
    }

    @Override
    public String getDuplicateRuleText() {
        StringBuilder textBuilder = new StringBuilder();
        if (!allowDuplicates) {
            textBuilder.append(context.getString(R.string.pin_duplicate)).append(' ');
            textBuilder.append(context.getString(R.string.pin_not_allowed));
        }
        return textBuilder.toString();
    }

    @Override
    public boolean canUseNumericKeyboard() {
        // Returns false whatever the configuration is.
        return false;
    }

    @Override
    public boolean meetsDigitMinimum(@NonNull char[] pin) {
        // Counts only ASCII '0' to '9'. With minDigits at 0, any PIN passes, including an empty
        // one.
        int foundDigits = 0;
        for (char pinChar : pin) {
            if (isDigit(pinChar)) {
                foundDigits++;
            }
        }
        return foundDigits >= minDigits;
    }

    @Override
    public String getSequentialRuleText() {
        StringBuilder textBuilder = new StringBuilder();
        if (!allowSequential) {
            textBuilder.append(context.getString(R.string.pin_sequential)).append(' ');
            textBuilder.append(context.getString(R.string.pin_not_allowed));
        }
        return textBuilder.toString();
    }

    @Override
    public String getUppercaseRuleText() {
        return buildRequirementText(R.string.pin_uppercase, minUppercase).toString();
    }

    @Override
    public boolean meetsAllRules(@NonNull char[] pin) {
        // The && chain stops at the first failing rule. An empty PIN always fails here because the
        // duplicate and sequential checks reject length 0.
        return (meetsLengthMinimum(pin) &&
                meetsDigitMinimum(pin) &&
                meetsUppercaseMinimum(pin) &&
                meetsLowercaseMinimum(pin) &&
                meetsSpecialCharMinimum(pin) &&
                meetsDuplicateRule(pin) &&
                meetsSequentialRule(pin)
        );
    }

    @Override
    public String getLowercaseRuleText() {
        return buildRequirementText(R.string.pin_lowercase, minLowercase).toString();
    }

    @Override
    public String getSpecialCharRuleText() {
        return buildRequirementText(R.string.pin_special_character, minSpecialChars).toString();
    }

    @Override
    public String getDigitRuleText() {
        return buildRequirementText(R.string.pin_digits, minDigits).toString();
    }

    @Override
    public String getLengthRuleText() {
        // The configured minimum length is formatted into the string resource.
        return context.getString(R.string.pin_minimun_length, minLength);
    }

    @Override
    public void changePin(@NonNull final char[] currentPin, @NonNull final char[] newPin) {
        // The callable runs on DefaultTaskQueue, and the listener below turns its result into a
        // callback.onChangeResult call.
        DefaultTaskQueue.submitCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                AppUtil appUtil = AppUtil.getInstance(context);
                //  Verify current pin first; on first set-up no PIN is stored and there is none to verify
                String storedPin = appUtil.getStoredPin();
                // The stored value is compared with hashPin(currentPin), not with the raw
                // characters. A null currentPin is rejected only when a PIN is already stored.
                if (!TextUtils.isEmpty(storedPin)
                        && (currentPin == null || !storedPin.equals(appUtil.hashPin(currentPin)))) {
                    return false;
                }
                // The keystore PIN is cleared before the hash of the new PIN is saved.
                appUtil.setKeystorePin("");
                appUtil.setKeystorePinHash256(appUtil.hashPin(newPin));
                return true;
            }
        }).addListener(new TaskCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean param) {
                // A false result is sent through onFailure(null), so a wrong current PIN and an
                // exception from the task both produce onChangeResult(false, null).
                if (!param) {
                    onFailure(null);
                } else {
                    callback.onChangeResult(true, newPin);
                }
            }

            @Override
            public void onFailure(Exception e) {
                String msg = "Pin change failed." + e;
                callback.onChangeResult(false, null);
            }
        });
    }

    @Override
    public void verifyPin(@NonNull final char[] pin) {
        DefaultTaskQueue.submitCallable(new Callable<Boolean>()
        {
            @Override
            public Boolean call() throws Exception {
                AppUtil appUtil = AppUtil.getInstance(context);
                // Compares the stored value with hashPin of the entered PIN.
                return appUtil.getStoredPin().equals(appUtil.hashPin(pin));
            }
        }).addListener(new TaskCallback<Boolean>()
        {
            @Override
            public void onSuccess(Boolean param) {
                if (!param) {
                    onFailure(null);
                } else {
                    callback.onVerifyResult(true, pin);
                }
            }

            @Override
            public void onFailure(Exception e) {
                callback.onVerifyResult(false, null);
            }
        });
    }

    @Override
    public boolean meetsDuplicateRule(@NonNull char[] pin) {
        // An empty PIN fails this rule even when duplicates are allowed.
        if (pin.length == 0) {
            return false;
        }
        // When duplicates are allowed, the || returns true without scanning the PIN.
        return allowDuplicates || !StringChecks.hasRepeatedChar(pin);
    }

    @Override
    public SpannableStringBuilder buildRequirementsText(@NonNull char[] pin) {
        // Rules are listed in a fixed order: length, digits, uppercase, lowercase, special
        // characters, duplicate, sequential. Any rule whose text is empty is left out, and each
        // text getter is called twice.
        SpannableStringBuilder builder = new SpannableStringBuilder("");
        if (!TextUtils.isEmpty(getLengthRuleText())) {
            appendRequirement(meetsLengthMinimum(pin), getLengthRuleText(), builder);
        }
        if (!TextUtils.isEmpty(getDigitRuleText())) {
            appendRequirement(meetsDigitMinimum(pin), getDigitRuleText(), builder);
        }
        if (!TextUtils.isEmpty(getUppercaseRuleText())) {
            appendRequirement(meetsUppercaseMinimum(pin), getUppercaseRuleText(), builder);
        }
        if (!TextUtils.isEmpty(getLowercaseRuleText())) {
            appendRequirement(meetsLowercaseMinimum(pin), getLowercaseRuleText(), builder);
        }
        if (!TextUtils.isEmpty(getSpecialCharRuleText())) {
            appendRequirement(meetsSpecialCharMinimum(pin), getSpecialCharRuleText(), builder);
        }
        if (!TextUtils.isEmpty(getDuplicateRuleText())) {
            appendRequirement(meetsDuplicateRule(pin), getDuplicateRuleText(), builder);
        }
        if (!TextUtils.isEmpty(getSequentialRuleText())) {
            appendRequirement(meetsSequentialRule(pin), getSequentialRuleText(), builder);
        }
        return builder;
    }

    @Override
    public boolean meetsLengthMinimum(@NonNull char[] pin) {
        // With minLength 6, a 5-character PIN fails and a 6-character PIN passes.
        return pin.length >= minLength;
    }

    @Override
    public boolean meetsSequentialRule(@NonNull char[] pin) {
        // An empty PIN fails this rule even when sequences are allowed.
        if (pin.length == 0) {
            return false;
        }
        // When sequences are allowed, the || returns true without calling hasSequence.
        return allowSequential || !StringChecks.hasSequence(pin);
    }

    @Override
    public boolean meetsLowercaseMinimum(@NonNull char[] pin) {
        int foundChars = 0;
        for (char pinChar : pin) {
            if (isLowercase(pinChar)) {
                foundChars++;
            }
        }
        return foundChars >= minLowercase;
    }

    @Override
    public boolean meetsSpecialCharMinimum(@NonNull char[] pin) {
        int foundChars = 0;
        for (char pinChar : pin) {
            if (isSpecialChar(pinChar)) {
                foundChars++;
            }
        }
        return foundChars >= minSpecialChars;
    }

    @Override
    public boolean meetsUppercaseMinimum(@NonNull char[] pin) {
        int foundChars = 0;
        for (char pinChar : pin) {
            if (isUppercase(pinChar)) {
                foundChars++;
            }
        }
        return foundChars >= minUppercase;
    }

    private boolean isDigit(char c) {
        return (c >= '0' && c <= '9');
    }

    private boolean isLowercase(char c) {
        return (c >= 'a' && c <= 'z');
    }

    /**
     * Counts the printable ASCII characters that are neither letters nor digits: space through
     * '/', ':' through '@', '[' through '`', and '{' through '~'. Non-ASCII characters fall into
     * none of the four character classes.
     */
    private boolean isSpecialChar(char c) {
        return ((c >= 0x20 && c <= 0x2F) || (c >= 0x3A && c <= 0x40) || (c >= 0x5B && c <= 0x60) ||
                (c >= 0x7B && c <= 0x7E));
    }

    private boolean isUppercase(char c) {
        return (c >= 'A' && c <= 'Z');
    }
}
