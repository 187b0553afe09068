/*
 * Puts a PIN policy on top of the SmartCredential SDK, using the PIN rules of the first credential
 * in SmartCredentialStore. The rule checks and rule texts hand the PIN, converted to a String, to
 * those SDK rules. verifyPin and changePin load the credential into the provider from
 * SmartCredentialInitializer on DefaultTaskQueue and report through the callback. The duplicate
 * and sequential rules have no SDK counterpart here: their texts are null and their checks return
 * false, and neither buildRequirementsText nor meetsAllRules uses them.
 */
package com.bradaria.pivd.pin;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.DrawableMarginSpan;

import androidx.annotation.NonNull;

import com.solrator.identityGuard.mobilesc.sdk.PinRulesValue;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialPinRules;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialProvider;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialStore;
import com.bradaria.pivd.AppUtil;
import com.bradaria.pivd.R;
import com.bradaria.pivd.auth.SmartCredentialInitializer;

import java.util.concurrent.Callable;

import app.queue.DefaultTaskQueue;
import app.queue.TaskCallback;

public class EntrustPinPolicy implements PinPolicy
{
    private static final String TAG = "EntrustPinPolicy";

    private Context context;
    private PinPolicyCallback callback;
    private SmartCredentialPinRules pinRules;
    private SmartCredential credential;

    /**
     * Sets only the context. pinRules, credential and callback stay null, so rule, verify and
     * change methods need the two-argument constructor.
     */
    public EntrustPinPolicy(@NonNull Context context) {
        this.context = context;
    }

    public EntrustPinPolicy(@NonNull Context context, PinPolicyCallback callback) {
        this.context = context.getApplicationContext();
        this.callback = callback;
        // Takes element 0 of the credential array, so an empty store throws
        // ArrayIndexOutOfBoundsException here.
        credential = SmartCredentialStore.getInstance(this.context).getSmartCredentials()[0];
        pinRules = credential.getPinRules(this.context);
    }

    /**
     * REQUIRED gives "at least 1" followed by the rule name, and NOT_ALLOWED gives the rule name
     * followed by "not allowed". Any other value gives an empty builder, so the rule is skipped.
     */
    private StringBuilder buildRuleText(int stringResourceId, @NonNull PinRulesValue ruleValue) {
        StringBuilder textBuilder = new StringBuilder();
        if (ruleValue == PinRulesValue.REQUIRED) {
            textBuilder.append(context.getString(R.string.pin_atleast)).append(" 1 ");
            textBuilder.append(context.getString(stringResourceId));
        } else if (ruleValue == PinRulesValue.NOT_ALLOWED) {
            textBuilder.append(context.getString(stringResourceId)).append(' ');
            textBuilder.append(context.getString(R.string.pin_not_allowed));
        }
        return textBuilder;
    }

    private void appendRequirement(boolean met, String requirementText, SpannableStringBuilder stringBuilder) {
        int startingPosition = stringBuilder.length();
        stringBuilder.append(requirementText).append('\n');
        Drawable icon = context.getDrawable(met ? R.drawable.ic_action_selected : R.drawable.ic_action_unselected);
        stringBuilder.setSpan(new DrawableMarginSpan(icon, 8), startingPosition, stringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @Override
    public String getDuplicateRuleText() {
        // TextUtils.isEmpty treats this null as empty.
        return null;
    }

    @Override
    public boolean meetsDuplicateRule(@NonNull char[] pin) {
        // Returns false for every PIN.
        return false;
    }

    @Override
    public boolean canUseNumericKeyboard() {
        return pinRules.canUseNumericKeyboard();
    }

    @Override
    public void verifyPin(@NonNull final char[] pin) {
        DefaultTaskQueue.submitCallable(new Callable<Boolean>()
        {
            @Override
            public Boolean call() throws Exception {
                // The credential is loaded into the provider before each verification.
                SmartCredentialProvider provider = SmartCredentialInitializer.getProvider(context);
                provider.loadSmartCredential(credential, context);
                // new String(pin) builds a String copy of the char array for the SDK call.
                return provider.verifyPin(new String(pin));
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
    public String getSequentialRuleText() {
        return null;
    }

    @Override
    public boolean meetsAllRules(@NonNull final char[] pin) {
        // One SDK call checks every policy at once instead of chaining the separate meets*
        // methods.
        return pinRules.doesPinMatchAllPolicies(new String(pin));
    }

    @Override
    public boolean meetsUppercaseMinimum(@NonNull final char[] pin) {
        return pinRules.doesPinMatchUppercasePolicy(new String(pin));
    }

    @Override
    public String getLowercaseRuleText() {
        return buildRuleText(R.string.pin_lowercase, pinRules.getLowercasePolicy()).toString();
    }

    @Override
    public boolean meetsSpecialCharMinimum(@NonNull final char[] pin) {
        return pinRules.doesPinMatchSpecialCharactersPolicy(new String(pin));
    }

    @Override
    public boolean meetsDigitMinimum(@NonNull final char[] pin) {
        return pinRules.doesPinMatchDigitPolicy(new String(pin));
    }

    @Override
    public boolean meetsLengthMinimum(@NonNull final char[] pin) {
        return pinRules.doesPinMatchLengthPolicy(new String(pin));
    }

    @Override
    public boolean meetsSequentialRule(@NonNull char[] pin) {
        // Returns false for every PIN.
        return false;
    }

    @Override
    public boolean meetsLowercaseMinimum(@NonNull final char[] pin) {
        return pinRules.doesPinMatchLowercasePolicy(new String(pin));
    }

    @Override
    public String getUppercaseRuleText() {
        return buildRuleText(R.string.pin_uppercase, pinRules.getUppercasePolicy()).toString();
    }

    @Override
    public SpannableStringBuilder buildRequirementsText(@NonNull char[] pin) {
        // Only the five SDK-backed rules appear, in the same order as in DefaultPinPolicy, without
        // duplicate or sequential lines.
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
        return builder;
    }

    @Override
    public String getDigitRuleText() {
        return buildRuleText(R.string.pin_digits, pinRules.getDigitPolicy()).toString();
    }

    @Override
    public String getLengthRuleText() {
        // The minimum length comes from the SDK rules, not from managed configuration.
        return context.getString(R.string.pin_minimun_length, pinRules.getMinimumLength());
    }

    @Override
    public void changePin(@NonNull final char[] currentPin, @NonNull final char[] newPin) {
        DefaultTaskQueue.submitCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                //  Verify current pin first
                SmartCredentialProvider provider = SmartCredentialInitializer.getProvider(context);
                provider.loadSmartCredential(credential, context);
                // A wrong current PIN returns false without calling changePin or touching stored
                // values.
                if (provider.verifyPin(new String(currentPin))) {
                    //  Change to new pin, then save the success record in local storage
                    provider.changePin(new String(currentPin), new String(newPin));
                    AppUtil appUtil = AppUtil.getInstance(context);
                    appUtil.setKeystorePin("");     //  Clear out the old keystore pin
                    // Stores hashPin of the new PIN, the same form DefaultPinPolicy compares
                    // against.
                    appUtil.setKeystorePinHash256(appUtil.hashPin(newPin));
                    return true;
                }
                return false;
            }
        }).addListener(new TaskCallback<Boolean>()
        {
            @Override
            public void onSuccess(Boolean param) {
                // A false result and an exception both end in onChangeResult(false, null). Only a
                // true result passes newPin on.
                if (!param) {
                    callback.onChangeResult(false, null);
                } else {
                    callback.onChangeResult(true, newPin);
                }
            }

            @Override
            public void onFailure(Exception e) {
                callback.onChangeResult(false, null);
            }
        });
    }

    @Override
    public String getSpecialCharRuleText() {
        return buildRuleText(R.string.pin_special_character, pinRules.getSpecialCharactersPolicy()).toString();
    }
}
