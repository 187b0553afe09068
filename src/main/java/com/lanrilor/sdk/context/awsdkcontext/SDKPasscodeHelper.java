/*
 * Checks a passcode against the policy held by a PasscodeContext, verifies an entered passcode
 * against the stored key while counting failed attempts, and starts passcode escrow or passcode
 * change on the unified PIN controller. authenticate calls verifyExistingPasscode and then, only
 * on a match, validateNewPasscode. Both derive the same Base64 hash of the cipher output and hand
 * the slow work to a UnifiedPinController listener, which reports through the caller's
 * ResultCallback with the given requestId. The attempt counter and the valid flag live in the
 * shared PasscodeContext: onUnlockSuccess resets them and handleFailedAttempt advances them.
 */
package com.lanrilor.sdk.context.awsdkcontext;

import android.content.ComponentName;
import android.content.Context;
import android.util.Base64;

import com.lanrilor.core.R;
import com.lanrilor.crypto.keyderivation.SecureBuffers;
import com.lanrilor.crypto.openssl.OpenSslCipher;
import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinComponent;
import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinController;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.MasterKeyManager;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.UnifiedPinToken;
import com.lanrilor.login.biometric.BiometricUtility;
import com.lanrilor.login.ui.jsonmodel.AuthMetaData;
import com.lanrilor.login.ui.passcode.PasscodeRules;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.SDKStatusCode;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.awsdkcontext.handlers.SDKBaseHandler;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.ArrayUtils;
import com.lanrilor.util.ByteConverter;
import com.lanrilor.util.NetworkUtils;
import com.lanrilor.util.StringChecks;

import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import app.queue.TaskFuture;

import org.koin.java.KoinJavaComponent;

public class SDKPasscodeHelper {

    /**
     * Result codes returned by the checking methods. RESULT_IN_PROGRESS means the outcome arrives
     * later through the ResultCallback, and it is also the id passed to every
     * SecureBuffers.register call in this class.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_ERROR = 1;
    public static final int RESULT_TOO_SHORT = 2;
    public static final int RESULT_TOO_SIMPLE = 3;
    public static final int RESULT_NO_DIGIT_OR_LETTER = 4;
    public static final int RESULT_LOCKED = 5;
    public static final int RESULT_MISMATCH = 6;
    public static final int RESULT_WRONG = 7;
    public static final int RESULT_NO_LETTER = 8;
    public static final int RESULT_NOT_ENOUGH_SYMBOLS = 9;
    public static final int RESULT_VERIFY_REQUIRED = 10;
    public static final int RESULT_NOT_INITIALIZED = 11;
    public static final int RESULT_TOO_LONG = 12;
    public static final int RESULT_IN_PROGRESS = 101;

    /**
     * Inclusive upper bound in checkPasscodeCompliance: 512 characters pass, 513 give
     * RESULT_TOO_LONG.
     */
    public static final int MAX_PASSCODE_LENGTH = 512;

    private PasscodeContext passcodeContext;
    /**
     * Read once from getPolicyStore in the constructor and never refreshed; getAuthenticationType
     * treats null as "no policy", while isPasscodeRequired dereferences it directly.
     */
    private PasscodeRules passcodeStore;

    public SDKPasscodeHelper(PasscodeContext passcodeContext) {
        this.passcodeContext = passcodeContext;
        passcodeStore = passcodeContext.getPolicyStore();
    }

    /**
     * This method will check the supplied sequence of a password for the following:
     * a.) Do the password have combination of digits and letters
     * b.) Do the password have a minimum number of non-alphanumeric characters
     * c.) Is the password the required minimum length
     * d.) Is this password already in the passwod history
     *
     * @return RESULT_VERIFY_REQUIRED if the password meets the above policy, else one of the error constants
     */
    public int checkPasscodeCompliance(char[] chars, Context context) {
        // The checks run in a fixed order and the first failure wins. For example, with a minimum
        // of 6, "abc" gives RESULT_TOO_SHORT before triviality is looked at.
        if (chars.length < passcodeContext.getPasscodePolicy()
                .getMinPasscodeLength()) {
            return RESULT_TOO_SHORT;
        }

        if (chars.length > MAX_PASSCODE_LENGTH) {
            return RESULT_TOO_LONG;
        }


        if (!passcodeContext.getPasscodePolicy().isAllowSimple() && isTrivial(chars)) {
            return RESULT_TOO_SIMPLE;
        }

        // Letter, digit and symbol rules apply only in mode 2. For example, with
        // getMinComplexChars 1, "abc123" passes hasLetterAndDigit but has 0 symbols, so it gives
        // RESULT_NOT_ENOUGH_SYMBOLS.
        if (passcodeContext.getPasscodePolicy().getPasscodeMode() == 2) {

            if (!hasLetterAndDigit(chars)) {
                return RESULT_NO_LETTER;
            }
            if (countSymbols(chars) < passcodeContext.getPasscodePolicy().getMinComplexChars()) {
                return RESULT_NOT_ENOUGH_SYMBOLS;
            }
        }

        // History is checked against the same derived hash that verification uses, so it costs a
        // cipher call and runs only after all the cheap character checks have passed.
        byte[] data = derivePasscodeHash(chars);
        if (passcodeContext.getPasscodePolicyStore().isPasscodeInHistory(data, context)) {
            return RESULT_WRONG;
        }

        return RESULT_VERIFY_REQUIRED;
    }

    /*
     * Used by the client to figure out the requirements of passcode based on the
     *	setting supplied by the policy/container config
     */
    public String buildPasscodeRequirements(Context context) {
        StringBuilder message = new StringBuilder(context.getString(R.string.awsdk_passcode_heading));

        int historyLimit;
        // Mode 1 gets the numeric wording; every other mode value, not only 2, falls through to
        // the alphanumeric wording with its symbol count.
        if (passcodeContext.getPasscodePolicy().getPasscodeMode() == 1) {
            int min = passcodeContext.getPasscodePolicy().getMinPasscodeLength();
            message.append(context.getString(R.string.awsdk_passcode_numeric, min));

            if (!passcodeContext.getPasscodePolicy().isAllowSimple()) {
                message.append(context.getString(R.string.awsdk_passcode_numeric_notsimple));
            }
        } else {
            int min = passcodeContext.getPasscodePolicy().getMinPasscodeLength();
            int minSymbols = passcodeContext.getPasscodePolicy().getMinComplexChars();
            message.append(context.getString(R.string.awsdk_passcode_alphanumeric, min));
            if (minSymbols > 0) {
                message.append(context.getString(R.string.awsdk_passcode_characters, minSymbols));
            } else {
                message.append(context.getString(R.string.awsdk_passcode_characters_zero_symbols));
            }

            if (!passcodeContext.getPasscodePolicy().isAllowSimple()) {
                message.append(context.getString(R.string.awsdk_passcode_alphanumeric_notsimple));
            }
        }

        historyLimit = passcodeContext.getPasscodePolicy().getPasscodeHistoryLimit();
        // The history sentence is appended only for a positive limit, so 0 adds nothing.
        if (historyLimit > 0) {
            message.append(context.getString(R.string.awsdk_passcode_history, historyLimit));
        }

        return message.toString();
    }

    public void onReset() {
    }

    public void setUnlocked(boolean b) {
        // Only flips the context's valid flag; unlike onUnlockSuccess, it leaves the attempt
        // counter and the entry time untouched.
        passcodeContext.setPasscodeValid(b);
    }


    /*
     *	 Used by client to figure out current passcode mode configured in the policy
     * */
    public int getAuthenticationType() {
        // Returns -1 when the constructor found no policy store.
        return passcodeStore == null ? -1 : passcodeStore.getPasscodeMode();
    }

    /**
     * Used to figure out the attempt limit.
     */
    public int getAttemptLimit() {
        // The passcode context's history count is its passcode mode (1 numeric, 2 alphanumeric),
        // which the passcode screens read through getPolicyMode.
        return passcodeContext.getHistoryCount();
    }


    /**
     * Validation of Change Password
     *
     * @return one of the error constants or RESULT_OK or RESULT_ERROR.
     */
    public int validateNewPasscode(char[] currentPassword, char[] newPassword, SdkContextOperations.ResultCallback callback, int requestId, Context context) {
        // The network check comes first, so an offline device gets RESULT_NOT_INITIALIZED even for
        // empty input.
        if (!NetworkUtils.isNetworkConnected(context)) {
            return RESULT_NOT_INITIALIZED;
        }

        if (ArrayUtils.isEmptyChars(currentPassword) && ArrayUtils.isEmptyChars(newPassword)) {
            return RESULT_OK;
        }

        // Called from authenticate with the new and retyped passcodes, so equality means the two
        // entries agree; a mismatch or an empty first entry falls through to RESULT_ERROR.
        if (!ArrayUtils.isEmptyChars(currentPassword) && Arrays.equals(currentPassword, newPassword)) {
            int err = checkPasscodeCompliance(currentPassword, context);
            // On a compliant passcode, the change is started asynchronously and RESULT_IN_PROGRESS
            // is returned, with the final result sent by initializeUnifiedPin's listener. Any
            // other compliance code is returned as is.
            if (err == RESULT_VERIFY_REQUIRED) {
                err = RESULT_IN_PROGRESS;
                byte[] escrowPassword = MasterKeyManager.getEscrowPassword(context);
                byte[] existingBuf = ByteConverter.charsToBytes(currentPassword);
                existingBuf = SecureBuffers.registerBytes(existingBuf, RESULT_IN_PROGRESS);
                initializeUnifiedPin(context, existingBuf, escrowPassword, callback, requestId);
            }
            return err;
        }

        return RESULT_ERROR;
    }

    public int verifyExistingPasscode(char[] chars, SdkContextOperations.ResultCallback callback, int requestId, Context context, boolean crackStoredPassword) {
        // An empty entry returns RESULT_OK without checking anything or counting an attempt.
        if (ArrayUtils.isEmptyChars(chars)) return RESULT_OK;

        // When the SDK context is IDLE, the entered hash goes straight to escrow and the escrow
        // outcome decides, so no stored-key match is tried and no failed attempt is counted on
        // this path.
        boolean optimizePasswordConfigureFlow = SDKContextHolder.getInstance().getState() == SDKContext.State.IDLE;

        byte[] hashedPasscode = derivePasscodeHash(chars);

        if (optimizePasswordConfigureFlow) {
            TaskFuture<Boolean> escrowOperation = unlockWithEscrow(context, hashedPasscode, callback, requestId);

            // A null future still returns RESULT_IN_PROGRESS; when the context is not a
            // UnifiedPinComponent, unlockWithEscrow has already sent onError.
            if (escrowOperation == null) {
                return RESULT_IN_PROGRESS;
            }

            // A decryption failure is reported as an unknown format, any other failure as the
            // escrow listener reports a failed escrow.
            escrowOperation.addFailureListener(e -> {
                String log = "onFailure SDKPasscodeHelper " + e;
                // SDKBaseHandler.escrowError turns the failure into the reported exception, with
                // SDK_CONTEXT_NOT_ABLE_TO_INITIALIZE as the fallback status.
                callback.onError(SDKBaseHandler.escrowError(e, SDKStatusCode.SDK_CONTEXT_NOT_ABLE_TO_INITIALIZE));
            });

            return RESULT_IN_PROGRESS;
        }

        else if (matchesStoredPasscode(hashedPasscode, context)) {

            if (crackStoredPassword) {
                try {
                    FutureTask<Boolean> escrowOperation = unlockWithEscrow(context, hashedPasscode, callback, requestId);
                    if (escrowOperation != null) {
                        // Blocks the calling thread until escrow finishes. An interruption or
                        // escrow failure is only logged, and the unlock below still proceeds
                        // because the stored-key match already succeeded.
                        escrowOperation.get();
                    }
                } catch (InterruptedException | ExecutionException e) {
                    LanriLorLog.error("SITH", "Exception", e);
                }
            }
            onUnlockSuccess();
            return RESULT_VERIFY_REQUIRED;
        }

        return handleFailedAttempt();

    }

    /**
     * Precondition: context must implement UnifiedPinComponent; otherwise the caller gets onError
     * and null.
     */
    private TaskFuture<Boolean> unlockWithEscrow(Context context,byte[] escrowedPasscode, SdkContextOperations.ResultCallback callback, int requestId) {
        if (context == null || !(context instanceof UnifiedPinComponent)) {
            callback.onError(new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_NOT_ABLE_TO_INITIALIZE));
            return null;
        }
        UnifiedPinComponent pinComponent = (UnifiedPinComponent) context;
        UnifiedPinController controller = pinComponent.getPinController();
        UnifiedPinController.Listener escrowListener = new UnifiedPinController.Listener() {
            @Override
            public void onComponentChanged(ComponentName name, UnifiedPinController source, UnifiedPinToken token) {

            }

            @Override
            public void onTokenReplaced(UnifiedPinController source, UnifiedPinToken oldToken, UnifiedPinToken newToken) {

            }

            @Override
            public void onStatusChanged(boolean ready) {
                // The listener stays registered until the escrow result arrives.
            }

            @Override
            public void onKeyRetrieved(boolean success, byte[] credential) {

            }

            @Override
            public void onKeyEscrowed(boolean success, byte[] credential) {
                controller.removeListener(this);
                if (success) {
                    callback.onResult(requestId, null);
                } else {
                    callback.onError(new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_NOT_ABLE_TO_INITIALIZE));
                }
            }
        };
        // The listener is registered before escrowPasscode starts, so a result delivered during
        // that call still reaches it; it removes itself in onKeyEscrowed.
        controller.addListener(escrowListener);

        AuthMetaData authMetaData = pinComponent.getKeyManager().getStorage().getAuthMetaData();
        TaskFuture<Boolean> escrowOperation = controller.escrowPasscode(null, escrowedPasscode, authMetaData);
        // A failed escrow sends no onKeyEscrowed, so the listener is removed here.
        if (escrowOperation != null) {
            escrowOperation.addFailureListener(e -> controller.removeListener(escrowListener));
        }
        return escrowOperation;
    }

    private boolean isLastAttempt() {
        int numAttemptsSoFar = passcodeContext.getAttempts();
        // For example, with a limit of 5 and 4 attempts counted, 1 is left and this returns true.
        int attemptsLeft = passcodeContext.getAttemptLimitValue() - numAttemptsSoFar;
        return attemptsLeft == 1;
    }

    private void incrementAttempts() {
        int numOfAttempts = passcodeContext.getAttempts() + 1;
        passcodeContext.setAttempts(numOfAttempts);
    }

    /**
     * Changes the passcode using the escrow password from MasterKeyManager; the outcome comes from
     * onKeyRetrieved, not onKeyEscrowed. The unchecked casts require context to implement
     * UnifiedPinComponent.
     */
    private void initializeUnifiedPin(final Context context,
                                     byte[] existing,
                                     byte[] escrowPassword,
                                     final SdkContextOperations.ResultCallback callback,
                                     final int requestId) {
        UnifiedPinController.Listener listener = new UnifiedPinController.Listener() {
            @Override
            public void onComponentChanged(ComponentName name, UnifiedPinController source, UnifiedPinToken token) {
            }

            @Override
            public void onTokenReplaced(UnifiedPinController source, UnifiedPinToken oldToken, UnifiedPinToken newToken) {
            }

            @Override
            public void onStatusChanged(boolean ready) {
            }

            @Override
            public void onKeyRetrieved(boolean success, byte[] credential) {
                ((UnifiedPinComponent) context).getPinController().removeListener(this);
                if (success) {
                    callback.onResult(requestId, null);
                } else {
                    callback.onError(new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_NOT_ABLE_TO_INITIALIZE));
                }
            }

            @Override
            public void onKeyEscrowed(boolean success, byte[] credential) {
            }
        };
        UnifiedPinComponent pinComponent = (UnifiedPinComponent) context;
        pinComponent.getPinController().addListener(listener);
        // The bytes are turned back into chars so that the hash and the auth metadata (with 1 as
        // the second argument) are derived from the same input as in the other paths.
        final char[] newPasscodeChars = SecureBuffers.registerChars(ByteConverter.bytesToChars(existing), RESULT_IN_PROGRESS);
        byte[] passcodeHash = derivePasscodeHash(newPasscodeChars);
        AuthMetaData creds = passcodeContext.deriveAuthMetaData(newPasscodeChars, 1);
        pinComponent.getPinController().changePasscode(escrowPassword, passcodeHash, creds);
    }

    /**
     *
     * @param userEnteredPassword only the password
     * @return derived passcode hash
     */
    private byte[] derivePasscodeHash(char[] userEnteredPassword) {
        byte[] tempPasscodeBytes = ByteConverter.charsToBytes(userEnteredPassword);
        byte[] tempPasscodeEncryptionInput = SecureBuffers.registerBytes(tempPasscodeBytes, RESULT_IN_PROGRESS);
        // Each intermediate buffer is passed through SecureBuffers.registerBytes, and the returned
        // array is the one used next.
        byte[] enc =  OpenSslCipher.getInstance().encrypt(tempPasscodeEncryptionInput);
        enc = SecureBuffers.registerBytes(enc, RESULT_IN_PROGRESS);
        // Flag 2 is Base64.NO_WRAP, so the encoded hash has no line breaks; its characters are
        // ASCII, so getBytes yields one byte per character.
        String encChars = Base64.encodeToString(enc, 2);
        byte[] passcodeHash = encChars.getBytes();
        return SecureBuffers.registerBytes(passcodeHash, RESULT_IN_PROGRESS);
    }

    private boolean matchesStoredPasscode(byte[] potentialMatch, Context context)  {
        // A stored match is shown by the key manager's decrypt returning non-null for the hash;
        // the cast requires context to implement UnifiedPinComponent.
        return ((UnifiedPinComponent) context).getKeyManager().decrypt(potentialMatch) != null;
    }

    public static boolean hasLetterAndDigit(final char[] myText){
        boolean hasLetter = false;
        boolean hasDigit = false;
        for (int i = 0; i < myText.length; i++) {
            // Uses Unicode character classes, so non-Latin letters and digits also count.
            if (Character.isLetter(myText[i])) {
                hasLetter = true;
            }
            if (Character.isDigit(myText[i])) {
                hasDigit = true;
            }
        }

        return hasLetter && hasDigit;
    }

    public static int countSymbols(final char[] myText) {
        int symbolsEntered = 0;
        for (int i = 0; i < myText.length; i++) {
            // Every character that is not a letter or digit counts, including spaces; for example,
            // "ab! 1" has 2.
            if (!Character.isLetterOrDigit(myText[i])) {
                symbolsEntered++;
            }
        }
        return symbolsEntered;
    }

    public static boolean isTrivial(char[] password) {
        return StringChecks.isWeak(password);
    }

    public int authenticate(char[] oldPasscode, char[] newPasscode, char[] retypedNewPasscode,
                            SdkContextOperations.ResultCallback callback, int requestId, Context context, boolean crackStoredPassword) {
        // The new passcode is validated only when the old one matched synchronously. An empty old
        // passcode (RESULT_OK), the IDLE escrow path (RESULT_IN_PROGRESS) and a failed attempt are
        // returned without looking at the new entries.
        int result = verifyExistingPasscode(oldPasscode, callback, requestId, context, crackStoredPassword);
        if (result == RESULT_VERIFY_REQUIRED) {
            result = validateNewPasscode(newPasscode, retypedNewPasscode, callback, requestId, context);
        }
        return result;
    }

    public boolean isPasscodeRequired() {
        AuthMetaData authMetaData = passcodeContext.getLoginState().getAuthMetaData();
        // All three conditions must hold: a minimum length of 1, a policy the store does not
        // consider valid, and authentication type 1 in the login state's metadata.
        return passcodeContext.getMinLength() == 1 &&
                !passcodeStore.isPasscodeValid(passcodeContext.getPasscodePolicy()) &&
                authMetaData.passcodePolicy.mAuthenticationType == 1;
    }

    public int getFailedAttempts() {
        // Reports the context's remaining-tries value, not the attempt counter that
        // handleFailedAttempt increments.
        return passcodeContext.getRemainingTries();
    }

    public boolean isAttemptsExhausted() {
        int numAttemptsSoFar = passcodeContext.getAttempts();
        int attemptsLimit = passcodeContext.getAttemptLimitValue();
        // A limit of 0 or less never exhausts. For example, with a limit of 3, the third counted
        // attempt returns true.
        return attemptsLimit > 0 && numAttemptsSoFar >= attemptsLimit;
    }

    public void onUnlockSuccess() {
        passcodeContext.setAttempts(0);
        passcodeContext.setPasscodeValid(true);
        passcodeContext.getLoginState().setLastCredentialsEntryTime(System.currentTimeMillis());
        // Resets the biometric key, which is looked up through Koin on each call.
        KoinJavaComponent.get(BiometricUtility.class).resetBiometricKey();
    }

    public int handleFailedAttempt() {
        incrementAttempts();

        // Exhaustion is checked before last-attempt. For example, with a limit of 5, going from 3
        // to 4 attempts gives RESULT_MISMATCH and going from 4 to 5 gives RESULT_LOCKED; every
        // earlier failure gives RESULT_NO_DIGIT_OR_LETTER.
        if (isAttemptsExhausted()) {
            return RESULT_LOCKED;
        } else if (isLastAttempt()) {
            return RESULT_MISMATCH;
        }
        else {
            return RESULT_NO_DIGIT_OR_LETTER;
        }
    }
}
