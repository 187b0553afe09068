/*
 * Gates an authentication screen on resume and finishes it with RESULT_OK once the user is
 * authenticated or no prompt is needed. onResume runs its checks in a fixed order: wipe on too
 * many failed attempts, accept an init result from another app, stop for forced auth, restart when
 * server details are missing, finish early for a valid session without passcode or biometrics,
 * defer to the subclass, and otherwise restart if not logged in. onAuthResult and
 * onAuthenticationSuccess share one success path that records a clock offset, publishes the action
 * and finishes. One tagged progress dialog and a last-attempt dialog are shown only while the
 * activity is resumed.
 */
package com.lanrilor.login.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.lanrilor.core.R;
import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinComponent;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.TokenUtil;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.UnifiedPinToken;
import com.lanrilor.crypto.keyderivation.SecureBuffers;
import com.lanrilor.login.LoginDialogs;
import com.lanrilor.login.biometric.AuthResultCallback;
import com.lanrilor.login.branding.BrandingController;
import com.lanrilor.login.session.SessionManager;
import com.lanrilor.login.ui.fragments.LoadingDialogFragment;
import com.lanrilor.login.ui.presenter.SDKAuthBasePresenter;
import com.lanrilor.login.ui.view.SessionCallbacks;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.SDKAction;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.shareddevice.ClearReasonCode;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.AppInfoUtils;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;

public abstract class SDKAuthBaseActivity extends SDKLoginBaseActivity implements SessionCallbacks, ProviderInstaller.ProviderInstallListener, AuthResultCallback {
    private static final String PROGRESS_DIALOG_TAG = "progress_dialog";
    private static final String LOG_TAG = "SDKAuthBaseActivity";
    /**
     * Shown as the count in the last-attempt reminder until the timer's first tick replaces it
     * with the whole seconds left.
     */
    public static final int DEFAULT_ATTEMPT_LIMIT = 10;
    /**
     * Time when the change passcode activity was requested.
     * It is matched against the request extra of the incoming intent.
     */
    protected static long changePasscodeRequestTime = 0;
    protected SessionManager loginManager;
    protected SDKAuthBasePresenter passcodeHelper;
    /**
     * Kept in a field so that onPause and the countdown timer can both dismiss the same dialog.
     */
    private AlertDialog lastAttemptDialog;
    protected SDKDataModel dataModel = org.koin.java.KoinJavaComponent.get(SDKDataModel.class);

    private void dismissDialog() {
        if (lastAttemptDialog != null && lastAttemptDialog.isShowing()) {
            lastAttemptDialog.dismiss();
        }
    }

    /**
     * Returns true only after onAuthenticationSuccess has finished the activity, so onResume
     * stops. Fresh storage returns false even when the other-app flag is set.
     */
    private boolean handleOtherAppInitResult() {
        boolean isFreshStorage = !((UnifiedPinComponent) getApplicationContext()).getKeyManager().getStorage().isStoragePresent();
        if (isFreshStorage) {
            return false;
        }

        if (getIntent() != null && getIntent().getBooleanExtra(SDKSplashActivity.INIT_RESULT_FROM_OTHER_APP_KEY, false)) {
            UnifiedPinToken token = ((UnifiedPinComponent) getApplicationContext()).getTokenStore().getToken();

            // && binds tighter than ||, so an invalid EP1 alone is enough; otherwise the token
            // must be non-null, usable and user-authenticated.
            if (!((UnifiedPinComponent) getApplicationContext()).getKeyManager().isEp1Valid()
                    || token != null && token.isUsable() && token.getAuthMetaData().isUserAuthenticated) {
                onAuthenticationSuccess();
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if failed attempts reached maxPinAttempts, false otherwise
     */
    private boolean checkPasscodeAttemptsExceeded() {
        // The failed-attempt count is read from getOfflineAttempts; a retry limit of zero or less turns
        // the wipe check off.
        int maxPinAttempts = dataModel.getMaxFailedAttempts();
        int failedPinAttempts = dataModel.getOfflineAttempts();
        // Example: with a limit of 5, four failures returns false and five starts the wipe and
        // returns true, so onResume stops there.
        if (maxPinAttempts > 0 && failedPinAttempts >= maxPinAttempts) {
            clearAppDataWithMessage();
            return true;
        }

        return false;
    }

    /**
     * Relaunches the app's launch activity.
     */
    private void restartApp() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // A package with no launch activity gets a null intent, and the restart is skipped.
        if (intent == null) {
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * When this returns true, onResume returns before the logged-in check, leaving the prompt to
     * the subclass.
     */
    protected abstract boolean needsAuthentication();

    @Override
    public boolean onAuthResult(boolean authenticated) {
        // initializeSdk runs only when authenticated is true. If either step fails, false is
        // returned and the activity stays open.
        if (authenticated && passcodeHelper.initializeSdk()) {
            onAuthenticationSuccess();
            return true;
        }
        return false;
    }

    @Override
    public boolean isSdkActive() {
        return true;
    }

    protected void showLastAttemptReminder() {
        if (isResumed) {
            lastAttemptDialog = new AlertDialog.Builder(this).create();
            lastAttemptDialog.setMessage(getString(R.string.awsdk_passcode_last_time_attempt_reminder, DEFAULT_ATTEMPT_LIMIT));
            lastAttemptDialog.show();
            // Setting the dialog non-cancelable keeps it up for the full countdown unless onPause
            // dismisses it.
            lastAttemptDialog.setCancelable(false);

            // A 10-second timer with 1-second ticks. Each tick shows whole seconds left, for
            // example 9500 ms gives 9. The timer keeps running even after onPause has dismissed
            // the dialog.
            new CountDownTimer(10 * 1000 /*10 secs*/, 1000/* 1 sec*/) {

                @Override
                public void onTick(long millisUntilFinished) {
                    lastAttemptDialog.setMessage(getString(R.string.awsdk_passcode_last_time_attempt_reminder, millisUntilFinished / 1000));
                }

                @Override
                public void onFinish() {
                    dismissDialog();
                }
            }.start();
        }
    }

    protected void clearAppDataWithMessage() {
        // onSessionCleared later dismisses this dialog through onRetry.
        showProgressDialog(R.string.awsdk_clear_app_data_message);
        passcodeHelper.clearAppData();
    }

    @Override
    public void onSessionCleared(ClearReasonCode clearReasonCode) {
        // While paused, neither the progress dismissal nor the clear-data dialog happens.
        if (isResumed) {
            onRetry();
            LoginDialogs.showClearDataDialog(clearReasonCode, this);
        }
    }

    @Override
    public void onBrandingReady(BrandingController brandingController) {
    }

    @Override
    public void onAuthenticationSuccess() {
        // Stores wall clock minus elapsed realtime. For example, 1,000,000 ms minus 400,000 ms
        // stores 600,000.
        SDKContextHolder.getInstance().getConsolePreferences().edit().putLong("delta_between_realtime_elapsedtime", System.currentTimeMillis() - SystemClock.elapsedRealtime()).apply();

        SDKContextHolder.getInstance().getStateManager().publishAction(SDKAction.AUTHENTICATION_SUCCESS);
        SecureBuffers.clearForIds(101);
        // The caller receives RESULT_OK with an empty intent.
        setResult(RESULT_OK, new Intent());
        finish();
    }

    public boolean isForceAuth() {
        return getIntent() != null && getIntent().getBooleanExtra(SDKAuthenticationActivity.EXTRA_FORCE_AUTH, false);
    }

    public void showProgressDialog(int messageResId) {
        if (isResumed) {
            // Any existing progress dialog is dismissed first, so only one fragment carries the
            // tag.
            onRetry();
            FragmentManager fragmentManager = getSupportFragmentManager();
            LoadingDialogFragment dialogFragment = LoadingDialogFragment.newInstance(messageResId);
            dialogFragment.show(fragmentManager, PROGRESS_DIALOG_TAG);
        }
    }

    public void onRetry() {
        if (!isResumed) {
            return;
        }

        LoadingDialogFragment f = (LoadingDialogFragment) getSupportFragmentManager().findFragmentByTag(PROGRESS_DIALOG_TAG);
        if (f != null) {
            Activity activity = f.getActivity();
            // Dismisses only when the fragment is attached to an activity that is not finishing.
            if (activity != null && !activity.isFinishing()) {
                f.dismiss();
            }
        }
    }

    /**
     * Return true if this is a change passcode request.
     * Check the intent and based on the changePasscodeRequestTime
     * @return true if this is a change passcode request.
     */
    protected boolean isChangePasscodeRequest() {
        Intent intent = getIntent();
        // A stored time of 0 means no pending request. The action must match and the extra must
        // equal the stored time: 1234 against 1234 gives true, and a missing extra gives false.
        return (intent != null)
                && (changePasscodeRequestTime != 0)
                && (getApplicationContext().getPackageName() + ".login.SDKPasscodeActivity.CHANGE_PASSCODE").equals(intent.getAction())
                && (intent.hasExtra("change_pascode_request_extra")
                    && (changePasscodeRequestTime == intent.getLongExtra("change_pascode_request_extra", 0)));
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // A back-stack count of 0 or more than 1 uses the default behaviour. With exactly 1 entry,
        // a first-time-initialized app moves its task to the back instead of closing.
        if (fragmentManager.getBackStackEntryCount() != 1) {
            super.onBackPressed();
        } else if (dataModel.isFirstTimeInitialized()) {
            moveTaskToBack(true);
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loginManager = SessionManager.getInstance(getApplicationContext());
        // FLAG_SECURE blocks screenshots and screen recording of the login screens.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        // The result reaches this activity through onProviderInstalled or onProviderInstallFailed.
        AppInfoUtils.installProviderIfNeeded(this.getApplicationContext(), this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        dismissDialog();
    }

    @Override
    public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        if (availability.isUserResolvableError(errorCode)) {
            // Shows the resolution dialog with request code 1; errors the user cannot resolve are
            // only logged.
            availability.showErrorDialogFragment(this, errorCode, 1);
        } else {
            LanriLorLog.error(LOG_TAG, "Failed to check security provider for update");
        }

    }

    @Override
    public void onProviderInstalled() {

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The order matters: the wipe check runs before any path that could finish the activity
        // with a success result.
        if (checkPasscodeAttemptsExceeded()) {
            return;
        }

        if(handleOtherAppInitResult()) {
            return;
        }

        if (isForceAuth()) {
            return;
        }

        if (!dataModel.hasServerDetails()) {
            // Finishes every activity in this task before relaunching the launch activity.
            androidx.core.app.ActivityCompat.finishAffinity(this);
            restartApp();
            return;
        }

        // All six conditions must hold for the screen to close with RESULT_OK and no prompt; a
        // change-passcode request or an intent from another app keeps it open.
        if (SDKContextHolder.getInstance().getState() != SDKContext.State.IDLE
                && dataModel.isFirstTimeInitialized()
                && dataModel.hasValidSession()
                && !isChangePasscodeRequest()
                && !dataModel.hasPasscodeOrBiometricAuth()
                && !TokenUtil.isFromOtherApp(getIntent())) {
            setResult(RESULT_OK);
            finish();
            return;
        }

        if (needsAuthentication()) {
            return;
        }

        try {
            // Reached only when the subclass needs no authentication. A logged-out state restarts
            // the app, and a thrown exception is logged while the activity stays open.
            if (!loginManager.isLoggedIn()) {
                restartApp();
            }
        } catch (LanriLorSDKException exception) {
            LanriLorLog.warn(LOG_TAG, "onResume: ", exception);
        }
    }

    @Override
    public void onCredentials(String errorCode, String errorDetails) {
        // Errors that arrive while paused are dropped without a dialog.
        if (isResumed) {
            LoginDialogs.showErrorInfoDialog(errorCode, errorDetails, this);
        }
    }
}
