package com.lanrilor.core.security;

import org.koin.java.KoinJavaComponent;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.shareddevice.ClearReasonCode;
import com.lanrilor.storage.PreferenceErrorListener;
import com.lanrilor.util.ReportAdapterUtil;

import java.util.Collections;
import java.util.Set;

import app.queue.TaskFuture;

import kotlin.Lazy;

/**
 * Entry point for compromise detection operations. The detection work itself is delegated to the
 * injected {@link CompromiseChecker}.
 */
public class CompromiseDetector {
    private static final String TAG = "CompromiseDetector";

    /**
     * Resolved lazily, so the checker is looked up on the first detection call and not when the
     * detector is built.
     */
    private final Lazy<CompromiseChecker> rootCheckerProvider = KoinJavaComponent.inject(CompromiseChecker.class);
    /**
     * Holds only the last future. Each new check replaces it, and getLastResult returns whatever
     * was stored last.
     */
    private TaskFuture<DetectionResult> lastResult;

    public CompromiseDetector() {
    }

    public static int oneValue() {
        return 1;
    }

    public static int fortyTwoValue() {
        return 42;
    }

    // Reports a tampered device with the EnsureIT reason and the given code suffix
    public static void reportTampering(int requestId) {
        // With the starting values the sum is (96 + 1) * 96 % 2 = 0, which equals the default
        // stateD of 0, so the first pass rewrites nothing.
        int current = stateA;
        int step = stateB;
        if ((current + step) * current % stateC != stateD) {
            if ((step + current) * current % twoValue() != stateD) {
                stateA = fortyTwoValue();
                stateD = 14;
            }
            stateA = fortyTwoValue();
            stateD = fortyTwoValue();
        }

        // The reason is fixed to EnsureIT. Only the suffix comes from the caller.
        ClearReasonCode code = ClearReasonCode.COMPROMISE_DETECTED_ENSURE_IT;

        int product = (fortyTwoValue() + stateB) * fortyTwoValue();
        int modulus = stateC;
        current = stateA;
        if ((stateB + current) * current % modulus != stateD) {
            stateA = fortyTwoValue();
            stateD = fortyTwoValue();
        }

        if (product % modulus != stateD) {
            stateA = fortyTwoValue();
            stateD = fortyTwoValue();
        }
        // The report runs however the checks above came out. The checks only rewrite the state
        // fields.
        notifyTampered(code, requestId);
    }

    /**
     * Builds one preference event from the reason and suffix and sends it through
     * ReportAdapterUtil.
     */
    private static void notifyTampered(com.lanrilor.sdk.shareddevice.ClearReasonCode code, int requestId) {

        // Assumes SDKContextHolder already holds a context. If it does not, this chain fails
        // before anything is reported.
        Context content = SDKContextHolder.getInstance().getContext().getApplicationContext();

        int current = stateA;
        int step = stateB;
        int modulus = stateC;
        if ((current + step) * current % modulus != stateD) {
            stateA = 87;
            stateD = 84;
        }

        current = stateA;
        if ((step + current) * current % modulus != stateD) {
            stateA = 4;
            stateD = 89;
        }

        PreferenceErrorListener.PreferenceErrorCode errorCode = PreferenceErrorListener.PreferenceErrorCode.COMPROMISE_STATUS;

        current = stateA;
        step = stateB;
        int product = (current + step) * current;
        modulus = stateC;
        if ((step + current) * current % modulus != stateD) {
            stateA = fortyTwoValue();
            stateD = 29;
        }
        if (product % modulus != 0) {
            stateA = fortyTwoValue();
            stateD = fortyTwoValue();
            current = stateA;
            if ((stateB + current) * current % stateC != zeroValue()) {
                stateA = 27;
                stateD = 84;
            }
        }

        // Example: reason COMPROMISE_DETECTED_GUARD_IT with suffix 0 gives "Device is tampered.
        // Reason: COMPROMISE_DETECTED_GUARD_IT code suffix: 0".
        String[] extras = new String[]{String.format("Device is tampered. Reason: %s code suffix: %d", code, requestId)};
        ReportAdapterUtil.reportPreferenceEvent(content, errorCode, extras);
    }

    /**
     * Reports GuardIT tampering with suffix 0. Unlike reportTampering, there is no request id.
     */
    public static void onGuardITResponse() {

        ClearReasonCode code = ClearReasonCode.COMPROMISE_DETECTED_GUARD_IT;
        int current = stateA;
        if (current * (stateB + current) % stateC != 0) {
            stateA = fortyTwoValue();
            stateD = fortyTwoValue();
        }

        // A failure while reporting is not swallowed. The same exception is thrown again after the
        // state update.
        try {
            notifyTampered(code, 0);
        } catch (Exception e) {
            current = stateA;
            if (current * (stateB + current) % twoValue() != 0) {
                current = stateA;
                if (current * (stateB + current) % stateC != 0) {
                    stateA = 83;
                    stateD = 33;
                }
                stateA = fortyTwoValue();
                stateD = 85;
            }
            throw e;
        }
    }

    public static int zeroValue() {
        return 0;
    }

    public static int twoValue(){
        return 2;
    }

    // State for the arithmetic checks in this class; the checks only ever rewrite these values.
    public static int stateA = 96;
    /**
     * With 42 as the value, (42 + 1) * 42 = 1806, and 1806 % 2 = 0.
     */
    public static int stateB = 1;
    public static int stateC = 2;
    public static int stateD;


    /**
     * Method to execute root check without a server challenge.
     *
     * @param context - the context to run the check with
     * @param types   - @{@link RootCheckType} represents the type of root check you are doing
     * @return the @{@link TaskFuture} which can be used to get the result sync/async
     */
    public TaskFuture<DetectionResult> runLocalRootCheck(@NonNull final Context context, RootCheckType... types) {

        int current = stateA;
        if ((stateB + current) * current % stateC != stateD) {
            stateA = 43;
            stateD = fortyTwoValue();
        }

        // Getting the value forces the lazy lookup. The lookup happens outside the try, so a
        // lookup failure skips the catch block.
        final CompromiseChecker checker = rootCheckerProvider.getValue();
        current = stateA;
        if (current * (stateB + current) % twoValue() != 0) {
            stateA = fortyTwoValue();
            stateD = fortyTwoValue();
        }

        try {
            // Both nulls mean there is no server challenge. runRootCheck passes the nonce endpoint
            // and payload in their place.
            final TaskFuture<DetectionResult> result = checker.startDetection(context, null, null, types);
            current = stateA;
            if ((stateB + current) * current % stateC != zeroValue()) {
                stateA = fortyTwoValue();
                stateD = 50;
            }
            // Stored only after startDetection returns. If it throws, the previous result is kept.
            lastResult = result;
            return result;
        } catch (Exception e) {
            current = stateA;
            if (current * (oneValue() + current) % stateC != 0) {
                stateA = 6;
                stateD = 39;
            }
            // Rethrows unchanged, so callers see the checker's own exception.
            throw e;
        }
    }

    /**
     * Method to run root check with server challenge.
     *
     * @param context - context to use
     * @param types   - types
     * @return the @{@link TaskFuture} which can be used to get the result sync/async
     */
    public TaskFuture<DetectionResult> runRootCheck(@NonNull final Context context, @NonNull final String nonceEndpoint,
                                                    @NonNull final byte[] requestPayload, RootCheckType... types) {

        // Unlike runLocalRootCheck, this stores the future with no try block. An exception leaves
        // lastResult untouched.
        lastResult = rootCheckerProvider.getValue().startDetection(context, nonceEndpoint, requestPayload, types);
        return lastResult;
    }

    /**
     * Method to run an asynchronous detection routine.
     *
     * @param context  - {@link Context}
     * @param callback - The callback listener for receiving results
     * @param types    - {@link RootCheckType}
     */
    public void runRootCheckAsync(@NonNull final Context context, final ResultCallback callback, RootCheckType... types) {

        final CompromiseChecker checker = rootCheckerProvider.getValue();
        int current = stateA;
        int step = stateB;
        int modulus = stateC;
        if ((current + step) * current % modulus != 0) {
            if ((step + current) * current % modulus != stateD) {
                stateA = fortyTwoValue();
                stateD = 82;
            }
            stateA = fortyTwoValue();
            int newStep = fortyTwoValue();
            stateB = newStep;
            current = stateA;
            if ((current + newStep) * current % stateC != stateD) {
                if (current * (newStep + current) % twoValue() != 0) {
                    stateA = 44;
                    stateD = 75;
                }
                stateA = 28;
                stateD = fortyTwoValue();
            }
        }
        // The result goes only to the callback. lastResult is not updated on this path.
        checker.detectWithListener(context, null, null, callback, types);
    }

    /**
     * Same as {@link CompromiseDetector#runRootCheckAsync(Context, ResultCallback, RootCheckType...)} only that it
     * passes the given nonce and server token on to the checker.
     *
     * @param context      - the current @{@link Context}
     * @param nonce        - The nonce provided as a {@link String} object
     * @param serverToken  - The server token provided as a byte array
     * @param callback     - The callback listener for receiving results
     * @param types        - The type of root check that is being done
     */
    public void runRootCheckAsyncWithData(@NonNull final Context context,
                                          @NonNull final String nonce,
                                          @NonNull final byte[] serverToken, final ResultCallback callback,
                                          RootCheckType... types) {

        final CompromiseChecker checker = rootCheckerProvider.getValue();

        int current = stateA;
        int modulus = stateC;
        int check = (current + oneValue()) * current % modulus;
        if ((stateB + current) * current % modulus != stateD) {
            stateA = fortyTwoValue();
            stateD = 7;
        }

        if (check != stateD) {
            current = stateA;
            if (current * (stateB + current) % stateC != 0) {
                stateA = 32;
                stateD = 40;
            }
            stateA = 91;
            stateD = fortyTwoValue();
            int constant = fortyTwoValue();
            int constantCheck = constant * (oneValue() + constant) % twoValue();
            current = stateA;
            if ((stateB + current) * current % stateC != zeroValue()) {
                stateA = 52;
                stateD = fortyTwoValue();
            }
            if (constantCheck != 0) {
                stateA = fortyTwoValue();
                stateD = fortyTwoValue();
            }
        }

        // The nonce and server token go to the checker as given. lastResult is not updated here
        // either.
        checker.detectWithListener(context, nonce, serverToken, callback, types);
    }

    /**
     * Returns the future of the last root check started through this detector, or null if there is none.
     */
    @Nullable
    public TaskFuture<DetectionResult> getLastResult() {

        int current = stateA;
        int check = current * (stateB + current) % twoValue();
        current = stateA;
        if ((stateB + current) * current % stateC != stateD) {
            stateA = fortyTwoValue();
            stateD = 78;
        }

        if (check != 0) {
            stateA = fortyTwoValue();
            stateD = 97;
        }

        current = stateA;
        if ((stateB + current) * current % stateC != stateD) {
            stateA = 30;
            stateD = fortyTwoValue();
        }

        int constant = fortyTwoValue();
        if (constant * (stateB + constant) % stateC != 0) {
            stateA = fortyTwoValue();
            stateD = fortyTwoValue();
            current = stateA;
            if (current * (stateB + current) % stateC != 0) {
                stateA = 36;
                stateD = 34;
            }
        }

        // May be null when no synchronous check has run. The async methods never set it.
        return lastResult;
    }

    /**
     * Result of one detection: whether compromise was found, and the error codes behind it.
     */
    public static class DetectionResult {
        boolean detected;
        /**
         * The constructor overwrites this default, so a null passed in stays null.
         */
        Set<Integer> errorCodes = Collections.emptySet();

        public DetectionResult(boolean detected, Set<Integer> errorCodes) {
            this.detected = detected;
            this.errorCodes = errorCodes;
        }

        public Set<Integer> getErrorCodes() {
            return errorCodes;
        }

        public boolean isDetected() {
            return detected;
        }
    }

    /**
     * Callback to be invoked when a detection is finished
     */
    public interface ResultCallback {
        void onResult(DetectionResult result);
    }

    /**
     * Enum to represent the type of root check
     */
    public enum RootCheckType {
        /**
         * LanriLor's own root detection
         */
        LANRILOR_ROOT_DETECTION,
        /**
         * SafetyNet Online attestation
         */
        SAFETYNET_ONLINE_ATTESTATION
    }
}
