/*
 * Shared per-activity logic that a hosting activity forwards its lifecycle and input events to, so
 * it can gate the screen on SDK readiness, login, compliance and timeouts. The activity calls
 * onCreate to build the login helper and apply screenshot blocking. It calls registerListeners to
 * subscribe to the timeout broadcast, SDK state changes and compliance results, and activate when
 * it comes to the front. onStop clears the active flag and unregisterListeners releases the
 * subscriptions. Touch, key and trackball input reaches notifyUserActivity, which reschedules the
 * session refresh only while the SDK is ready.
 */
package com.lanrilor.login;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import org.jetbrains.annotations.NotNull;
import org.koin.java.KoinJavaComponent;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanrilor.core.R;
import com.lanrilor.core.compliance.ComplianceListener;
import com.lanrilor.core.compliance.ComplianceManager;
import com.lanrilor.core.compliance.ComplianceReportDispatcher;
import com.lanrilor.core.compliance.ComplianceTaskResult;
import com.lanrilor.core.compliance.ComplianceViolationActivity;
import com.lanrilor.login.session.SessionManager;
import com.lanrilor.login.ui.fragments.BlockProgressDialog;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.SDKManager;
import com.lanrilor.sdk.configuration.ConfigurationFlags;
import com.lanrilor.sdk.configuration.ConfigurationProvider;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.state.SDKRunningState;
import com.lanrilor.util.LanriLorLog;

import app.workhours.access.WorkHoursManager;

import k.a.feedback.ShakeFeedbackManager;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Implements ComplianceListener so that each compliance result reopens the violation screen if one
 * is pending.
 */
public class BaseActivityDelegate implements ComplianceListener {
    private static final String LOG_TAG = "SDKBaseActivityDelegate";
    /**
     * Static, so every delegate shares the helper built by the most recent onCreate; resume,
     * pause, initSession, activate and isLoggedIn dereference it directly and need onCreate to
     * have run first.
     */
    private static SDKLoginHelper loginHelper;
    private static String closingDialogTag = "CLOSING_DIALOG";
    /**
     * Weak references keep the delegate from holding a finished activity alive, so getActivity can
     * return null once it is collected.
     */
    private final WeakReference<Activity> activityRef;
    private final WeakReference<ActivityCallback> callbackRef;
    /**
     * Set true only at the end of a successful activate and cleared in onStop; the timeout
     * receiver and both dialogs act only while it is true.
     */
    private boolean active;
    /**
     * Set by blockActivity and never cleared here, so once set isSdkReady stays false for this
     * delegate.
     */
    private boolean blocked;
    /**
     * Remembers an invalid-time report that arrived while inactive, so activate can show the
     * dialog later; either dialog button clears it.
     */
    private boolean systemTimeInvalid;
    private BlockProgressDialog closingDialog;

    /**
     * Timeout broadcasts are ignored unless active; while the SDK is being destroyed the closing
     * dialog is shown instead of asking the callback to re-authenticate.
     */
    private BroadcastReceiver timeoutReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if ((SDKLoginHelper.AUTHENTICATION_TIME_OUT_ACTION.equals(intent.getAction())) && active) {
                if (SDKContextHolder.getInstance().isDestroyInProgress()) {
                    showClosingDialog();
                } else {
                    requestAuthentication();
                }
            }
        }
    };
    /**
     * USER_LOGIN unlocks and unpauses the shared helper, INVALID_SYSTEM_TIME flags the time and
     * tries to show the dialog, and every other state is ignored.
     */
    private SDKRunningState.RunningStateListener runningStateListener = new SDKRunningState.RunningStateListener() {
        @Override
        public void onStateChanged(SDKRunningState from, SDKRunningState to) {
            switch (to) {
                case USER_LOGIN:
                    if (loginHelper != null) {
                        loginHelper.setLocked(false);
                        loginHelper.setPaused(false);
                    }
                    break;
                case INVALID_SYSTEM_TIME:
                    LanriLorLog.error("HMAC error due to invalid system time");
                    systemTimeInvalid = true;
                    showInvalidTimeDialog();
                    break;
            }
        }
    };
    /**
     * Kept in a field so register and unregister pass the same listener object.
     */
    private SDKContext.State.StateListener stateListener = this::onStateChanged;

    public BaseActivityDelegate(Activity activity) {
        // Casts the activity to ActivityCallback, so an activity that does not implement it fails
        // here with a ClassCastException.
        this(activity, (ActivityCallback) activity);
    }

    public BaseActivityDelegate(Activity activity, ActivityCallback callback) {
        this.active = false;
        this.blocked = false;
        activityRef = new WeakReference(activity);
        callbackRef = new WeakReference<>(callback);
    }

    /**
     * Any user interaction postpones the session refresh; nothing happens while blocked, idle or
     * without a service connection.
     */
    private void notifyUserActivity() {
        if (!this.isSdkReady()) {
            return;
        }
        SessionManager.getInstance(this.getActivity()).scheduleRefresh();
    }

    private void requestAuthentication() {
        this.callbackRef.get().onLoginTimeout(this);
    }

    private void registerTimeoutReceiver() {
        // A local broadcast, so only senders in this process reach the receiver.
        IntentFilter filter = new IntentFilter(SDKLoginHelper.AUTHENTICATION_TIME_OUT_ACTION);
        LocalBroadcastManager.getInstance(getAppContext()).registerReceiver(timeoutReceiver, filter);
        String message = "Login: timeout: register time out receiver " + getClass().getName();
    }

    private void registerStateListeners() {
        SDKContextHolder.getInstance().getStateManager().registerListener(stateListener);
        SDKContextHolder.getInstance().getStateManager().registerListener(runningStateListener);
    }

    private void showClosingDialog() {
        Activity activity = activityRef.get();
        if (activity != null && active) {
            // Each call replaces the stored dialog, so onStop dismisses only the latest one; the
            // cast requires the host to be a FragmentActivity.
            closingDialog = BlockProgressDialog.newInstance(activity.getString(R.string.awsdk_closing));
            closingDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), closingDialogTag);
        }
    }

    private void showComplianceViolationScreen() {
        // A null intent means there is no violation to show.
        Intent intent = ComplianceViolationActivity.getViolationIntent();
        if (intent != null) {
            LanriLorLog.warn(LOG_TAG, "show compliance violation screen");
            getAppContext().startActivity(intent);
        }
    }

    private void showInvalidTimeDialog() {
        Activity activity = activityRef.get();
        if (activity != null && active) {
            // The settings button opens the date settings and the cancel button just dismisses;
            // both reset the running state to NORMAL and clear systemTimeInvalid.
            LoginDialogs.showErrorDialogWithListeners(
                    activity.getString(R.string.awsdk_hmac_error_invalid_system_time_title),
                    activity.getString(R.string.awsdk_hmac_error_invalid_system_time_msg),
                    activity,
                    (dialog, which) -> openDateSettings(activity, dialog, which),
                    activity.getString(R.string.awsdk_action_settings),
                    (dialog, which) -> dismissTimeDialog(dialog, which),
                    activity.getString(R.string.awsdk_dialog_cancel),
                    false
            );
        }
    }

    private void unregisterTimeoutReceiver() {
        LocalBroadcastManager.getInstance(this.getAppContext()).unregisterReceiver(this.timeoutReceiver);
        String message = "Login: timeout: unregister time out receiver " + this.getClass().getName();
    }

    private void unregisterStateListeners() {
        SDKContextHolder.getInstance().getStateManager().unRegisterListener(stateListener);
        SDKContextHolder.getInstance().getStateManager().unRegisterListener(runningStateListener);
    }


    private void applyScreenshotFlags() {
        SDKContext context = SDKContextHolder.getInstance();

        // An IDLE context has no settings to read yet, so the flag is skipped.
        if (context.getState() != SDKContext.State.IDLE) {
            // For example, with data loss prevention enabled and EnableScreenshot false,
            // FLAG_SECURE is set and the window cannot be captured; the flag is only ever set
            // here, never cleared.
            if (context.getSdkSettings().getBoolean("DataLossPreventionV2", "EnableDataLossPrevention")) {
                boolean screenshotAllowed = context.getSdkSettings().getBoolean("DataLossPreventionV2", "EnableScreenshot");
                if (!screenshotAllowed) {
                    this.getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
                }
            }

        }

    }


    //SDK States
    private void onStateChanged(SDKContext.State state) {
        // Only IDLE reacts, by asking the callback to authenticate again.
        switch (state) {
            case IDLE:
                requestAuthentication();
                break;
            default:
                break;
        }
    }

    private void openDateSettings(Activity activity, DialogInterface dialog, int which) {
        systemTimeInvalid = false;
        // Resetting to NORMAL lets a later HMAC failure report INVALID_SYSTEM_TIME again and
        // reopen the dialog.
        SDKContextHolder.getInstance().getStateManager().updateSdkRunningState(SDKRunningState.NORMAL);
        dialog.dismiss();
        activity.startActivity(new Intent("android.settings.DATE_SETTINGS"));
    }

    private void dismissTimeDialog(DialogInterface dialog, int which) {
        systemTimeInvalid = false;
        SDKContextHolder.getInstance().getStateManager().updateSdkRunningState(SDKRunningState.NORMAL);
        dialog.dismiss();
    }


    public void resume() {
        // Clears the helper's previous state before starting the login flow for the current
        // activity.
        loginHelper.clear();
        loginHelper.begin(getActivity());
    }

    @Deprecated
    public void resumeDeprecated() {
        loginHelper.clear();
        loginHelper.begin(getActivity());
    }

    public void pause() {
        // Hands the current activity to the shared helper without clearing it, unlike resume.
        loginHelper.attach(getActivity());
    }


    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Guarded because a result can arrive before onCreate has built the helper.
        if (loginHelper != null) {
            loginHelper.onActivityResult(requestCode, resultCode, data, getActivity());
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        // Replaces the static helper for all delegates, not just this one.
        loginHelper = new SDKLoginHelper(this.getAppContext());
        applyScreenshotFlags();
    }

    public void onStart() {
    }

    /**
     * Nothing is held for the paused state; listeners are released in onStop.
     */
    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onNewIntent(Intent intent) {
        this.showComplianceViolationScreen();

        // Applies the same work-hours check as activate, so a new intent to a running activity
        // also starts work-hours access when the flag is on.
        if (KoinJavaComponent.get(SDKDataModel.class).isLoggedIn()) {
            ConfigurationFlags flags = ((ConfigurationProvider) KoinJavaComponent.get(Application.class)).getFlags();
            if (flags != null && flags.getBooleanOrDefault("workHourAccessEnabled", false)) {
                KoinJavaComponent.get(WorkHoursManager.class).start();
            }
        }
    }

    public void onStop() {
        this.active = false;
        if (loginHelper != null) {
            loginHelper.setActive(false);
            // The lock follows isEnabled only while connected: connected and enabled locks it,
            // connected and disabled unlocks it, disconnected leaves it unchanged.
            if (loginHelper.isConnected()) {
                loginHelper.setLocked(loginHelper.isEnabled());
            }
        }

        if (closingDialog != null) {
            closingDialog.dismiss();
        }

    }

    public void activate() {
        // Readiness comes first; a blocked or idle SDK sends the user to the splash screen and
        // returns without setting active.
        if (!isSdkReady()) {
            blockActivity();
            return;
        }
        showComplianceViolationScreen();
        // Set before the dialogs below, since showInvalidTimeDialog and showClosingDialog check
        // it.
        active = true;
        // The console's watermark (DLP) is laid over the screen, or hidden when it is turned off.
        KoinJavaComponent.get(WatermarkController.class).applyWatermark(getActivity());

        if (KoinJavaComponent.get(SDKDataModel.class).isLoggedIn()) {
            ConfigurationFlags flags = ((ConfigurationProvider) KoinJavaComponent.get(Application.class)).getFlags();
            if (flags != null && flags.getBooleanOrDefault("workHourAccessEnabled", false)) {
                KoinJavaComponent.get(WorkHoursManager.class).start();
            }
        }

        if (systemTimeInvalid) {
            showInvalidTimeDialog();
        }
        ShakeFeedbackManager shake = ShakeFeedbackManager.getInstance(getAppContext());
        // Feedback is retargeted to this activity only if it is already listening; it is never
        // started here.
        if (shake.isListening()) {
            shake.setActivity(getActivity());
        }

        // While the SDK is being torn down, the closing dialog replaces the login screen.
        if (SDKContextHolder.getInstance().isDestroyInProgress()) {
            showClosingDialog();
        } else {
            loginHelper.showLogin(activityRef.get());
        }
    }

    /**
     * Must be paired with unregisterListeners, which removes the same three subscriptions.
     */
    public void registerListeners() {
        this.registerTimeoutReceiver();
        this.registerStateListeners();
        ComplianceManager.INSTANCE.addListener(this);

    }

    public void unregisterListeners() {
        this.unregisterTimeoutReceiver();
        this.unregisterStateListeners();
        ComplianceManager.INSTANCE.removeListener(this);
    }

    public void blockActivity() {
        this.blocked = true;
        Activity activity = this.getActivity();
        if (null != activity) {
            // Skipped when the activity has already been collected; blocked stays set either way.
            SessionManager.launchSplash(activity);
        }
    }

    @Override
    public void onComplianceResults(@NotNull List<ComplianceTaskResult> list) {
        showComplianceViolationScreen();
    }

    public void dispatchComplianceReport() {
        ComplianceReportDispatcher complianceReportDispatcher = KoinJavaComponent.get(ComplianceReportDispatcher.class);
        complianceReportDispatcher.dispatch(activityRef.get());
    }

    public void initSession() {
        loginHelper.init(getActivity());
    }

    public void onTouchEvent(@NonNull MotionEvent ev) {
        this.notifyUserActivity();
    }

    public void onKeyDown(@NonNull KeyEvent event) {
        this.notifyUserActivity();
    }

    public void onKeyUp(@NonNull KeyEvent event) {
        this.notifyUserActivity();
    }

    public void dispatchTouchEvent(@NonNull MotionEvent event) {
        // Only ACTION_DOWN counts, so a gesture counts once rather than on every move.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            this.notifyUserActivity();
        }
    }

    public void onTrackballEvent(@NonNull MotionEvent event) {
        this.notifyUserActivity();
    }


    protected Context getAppContext() {
        return this.getActivity().getApplicationContext();
    }

    public Activity getActivity() {
        return this.activityRef.get();
    }

    public SDKLoginHelper getLoginHelper() {
        return loginHelper;
    }

    public boolean isActive() {
        return this.active;
    }

    public boolean isLoggedIn() {
        // Logged-in here means the shared helper reports ready.
        return loginHelper.isReady();
    }

    public boolean isSdkReady() {
        // Ready means not blocked, a non-IDLE context, and either console authentication mode
        // "standAlone" or a connected SDK service; for example, standAlone mode with no service
        // connection is still ready.
        return !this.blocked && SDKContextHolder.getInstance().getState() != SDKContext.State.IDLE && ("standAlone".equals(SDKContextHolder.getInstance().getConsolePreferences().getString("authentication_mode", "")) || SDKManager.isServiceConnected());
    }

    public boolean isAnchorAuthenticated() {
        try {
            return loginHelper.checkAnchorSession();
        } catch (LanriLorSDKException e) {
            // A failed anchor check is logged and treated as not authenticated instead of
            // propagating.
            LanriLorLog.errorWithException("SDKBaseActivityDelegate", "Error talking to anchor app", e);
            return false;
        }
    }

    /**
     * Called on the authentication timeout broadcast and whenever the SDK state becomes IDLE.
     */
    public interface ActivityCallback {
        void onLoginTimeout(BaseActivityDelegate delegate);
    }
}
