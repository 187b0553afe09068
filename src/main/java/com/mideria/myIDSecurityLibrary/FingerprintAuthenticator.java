/*
 * Wraps the support-library fingerprint manager. It checks permission, hardware and enrolment,
 * runs one authentication attempt, records its outcome and relays progress messages to an
 * AndroidUI. The calls go in this order: prepareFingerprintAuthentication stores the UI, resets
 * the result to cancelled and creates a fresh CancellationSignal; startFingerprintAuthentication
 * begins the attempt; getFingerprintResult is read once the callbacks have fired. stopListening
 * cancels the attempt. The result stays at cancelled unless the success callback or a lockout
 * error changes it.
 */
package com.mideria.myIDSecurityLibrary;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

@TargetApi(Build.VERSION_CODES.M)
final class FingerprintAuthenticator extends FingerprintManagerCompat.AuthenticationCallback {
    /**
     * Millisecond values passed to AndroidUI with the success notice and with the error, failure
     * and help messages.
     */
    final static long SUCCESS_DELAY_MILLIS = 1300;
    final static long ERROR_TIMEOUT_MILLIS = 1600;

    public enum FingerprintResult {
        FINGERPRINT_SUCCESS(0),
        FINGERPRINT_LOCKOUT(1),
        FINGERPRINT_ERROR_CANCELLED(2);

        private final int intValue;

        FingerprintResult(int value) { intValue = value; }

        public int getValue() { return intValue; }
    }

    private Context mApplicationContext;
    private CancellationSignal mCancellationSignal;
    private FingerprintResult mFingerPrintResult = FingerprintResult.FINGERPRINT_ERROR_CANCELLED;
    private KeyguardManager mKeyguardManager = null;
    private FingerprintManagerCompat mFingerprintManager = null;
    /**
     * Self-reference passed to authenticate as the callback object.
     */
    private FingerprintAuthenticator mAuthenticator = this;
    private AndroidUI mAndroidUi;

    FingerprintAuthenticator(Context aContext) {
        mApplicationContext = aContext;
    }

    @TargetApi(23)
    private boolean checkPermissions() {
        boolean result = true;

        // Runtime permission checks apply only above API 22; on older releases the method returns
        // true without checking.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            result = mApplicationContext.checkSelfPermission("android.permission.USE_FINGERPRINT") == PackageManager.PERMISSION_GRANTED;
        }

        return result;
    }

    private boolean hardwareSupported() {
        openManagers();
        // openManagers runs first because this may be the first call that needs the fingerprint
        // manager.
        return mFingerprintManager.isHardwareDetected();
    }

    private boolean hasEnrolledFingerprints() {
        openManagers();
        return mFingerprintManager.hasEnrolledFingerprints();
    }

    /**
     * Obtains each system manager lazily and only once; later calls reuse the same instances.
     */
    private void openManagers() {
        if (mKeyguardManager == null) {
            mKeyguardManager = (KeyguardManager) mApplicationContext.getSystemService(Context.KEYGUARD_SERVICE);
        }
        if (mFingerprintManager == null) {
            mFingerprintManager = FingerprintManagerCompat.from(mApplicationContext);
        }
    }

    public boolean doesSupportFingerprint(){
        openManagers();

        // Enrolment is not required here; touchIdAllowed adds that check. Without permission the
        // hardware query is skipped.
        return checkPermissions() && hardwareSupported();
    }

    public int getFingerprintResult() {
        return mFingerPrintResult.getValue();
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        // Error code 7 is recorded as lockout and shown to the user; any other error records
        // cancelled and shows no message.
        if (errMsgId == 7)
        {
            mFingerPrintResult = FingerprintResult.FINGERPRINT_LOCKOUT;
            mAndroidUi.showLockout("Too many attempts", FingerprintAuthenticator.ERROR_TIMEOUT_MILLIS);
        }
        else
        {
            mFingerPrintResult = FingerprintResult.FINGERPRINT_ERROR_CANCELLED;
        }
    }

    @Override
    public void onAuthenticationFailed() {
        // A rejected finger only shows a message; the recorded result is left as it was.
        mAndroidUi.showFail("Fingerprint not recognized. Try Again", FingerprintAuthenticator.ERROR_TIMEOUT_MILLIS);
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        mAndroidUi.showHelp(helpString, FingerprintAuthenticator.ERROR_TIMEOUT_MILLIS);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
        mFingerPrintResult = FingerprintResult.FINGERPRINT_SUCCESS;
        mAndroidUi.onAuthenticationSucceeded(FingerprintAuthenticator.SUCCESS_DELAY_MILLIS);
    }

    /**
     * Must run before startFingerprintAuthentication, because it supplies the UI the callbacks use
     * and creates the CancellationSignal that authenticate receives.
     */
    public void prepareFingerprintAuthentication(AndroidUI aThemedAlertDialogBuilder) {
        mAndroidUi = aThemedAlertDialogBuilder;
        startListening();
    }

    public void startFingerprintAuthentication() {
        // Passes no crypto object and flags 0; the signal set up by startListening is what
        // stopListening later cancels.
        mFingerprintManager.authenticate(null, 0, mCancellationSignal, mAuthenticator, null);
    }

    public void startListening() {
        openManagers();
        // Reset so an outcome from an earlier attempt cannot carry over into this one.
        mFingerPrintResult = FingerprintResult.FINGERPRINT_ERROR_CANCELLED;
        // A new signal is made each time, since a cancelled CancellationSignal stays cancelled.
        mCancellationSignal = new CancellationSignal();
    }

    public void stopListening() {
        if (mCancellationSignal != null) {
            // Clearing the field after cancel makes repeated stopListening calls do nothing.
            mCancellationSignal.cancel();
            mCancellationSignal = null;
        }
    }

    public boolean touchIdAllowed() {
        // All three conditions must hold; they are checked in order and evaluation stops at the
        // first one that fails.
        return checkPermissions() && hardwareSupported() && hasEnrolledFingerprints();
    }
}
