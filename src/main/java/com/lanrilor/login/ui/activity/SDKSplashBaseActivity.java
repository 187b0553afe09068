/*
 * Base for the splash screens. It tracks whether the activity is resumed, locks orientation to
 * portrait on all device types but TABLET9, applies branding on each resume, and watches the SDK
 * running state. A listener registered in onStart and removed in onStop shows a dialog when the
 * state becomes INVALID_SYSTEM_TIME. A static flag keeps that dialog pending, so it comes back on
 * later resumes until the user either opens date settings or cancels; both set the state back to
 * NORMAL.
 */
package com.lanrilor.login.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.provider.Settings;

import com.lanrilor.core.R;
import com.lanrilor.login.LoginDialogs;
import com.lanrilor.login.branding.BrandingCallback;
import com.lanrilor.login.branding.BrandingHost;
import com.lanrilor.login.ui.fragments.MessageDialogFragment;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.state.SDKRunningState;
import com.lanrilor.util.DeviceUtil;
import com.lanrilor.visionux.ui.activities.BaseSplashActivity;

public abstract class SDKSplashBaseActivity extends BaseSplashActivity implements SdkActiveCheck, BrandingCallback {

    /**
     * Set to true after super.onResume and to false in onPause; subclasses gate dialogs and
     * activity launches on it.
     */
    protected boolean isResumed;
    /**
     * Static, so it is shared by every instance and survives recreation of the activity.
     */
    private static boolean invalidSystemTime = false;

    private SDKRunningState.RunningStateListener runningStateListener = new SDKRunningState.RunningStateListener() {
        @Override
        public void onStateChanged(SDKRunningState oldState, SDKRunningState newState) {
            // Only the change into INVALID_SYSTEM_TIME is handled; other state changes are
            // ignored.
            if (newState == SDKRunningState.INVALID_SYSTEM_TIME) {
                invalidSystemTime = true;
                showInvalidSystemTimeDialog();
            }
        }
    };

    @Override
    public boolean isSdkActive() {
        // Every state other than IDLE counts as active.
        return SDKContextHolder.getInstance().getState() != SDKContext.State.IDLE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only TABLET9 devices keep free rotation.
        if (DeviceUtil.DeviceType.TABLET9 != DeviceUtil.getDeviceType(getApplicationContext())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;
        dismissErrorDialog();
    }

    @Override
    protected void onResume() {
        // Branding is applied before super.onResume, and so before isResumed is set.
        applyBranding();
        super.onResume();
        isResumed = true;
        // Shows again a dialog that was raised while paused or left open at the last pause.
        if (invalidSystemTime) {
            showInvalidSystemTimeDialog();
        }
    }

    private void dismissErrorDialog() {
        // Looks up ERROR_DIALOG_CUSTOM_LISTENERS_TAG, which differs from the tag the subclass's
        // own dismissErrorDialog uses.
        MessageDialogFragment errorDialog = (MessageDialogFragment) getSupportFragmentManager().findFragmentByTag(LoginDialogs.ERROR_DIALOG_CUSTOM_LISTENERS_TAG);
        if (errorDialog != null) {
            errorDialog.dismiss();
        }
    }

    private void showInvalidSystemTimeDialog() {
        // When not resumed the flag stays set, so onResume shows the dialog later.
        if (!isResumed) {
            return;
        }

        LoginDialogs.showErrorDialogWithListeners(
                getString(R.string.awsdk_hmac_error_invalid_system_time_title),
                getString(R.string.awsdk_hmac_error_invalid_system_time_msg),
                SDKSplashBaseActivity.this,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openDateSettings(dialog, which);
                    }
                },
                getString(R.string.awsdk_action_settings),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel clears the flag and resets the state to NORMAL without opening
                        // settings.
                        invalidSystemTime = false;

                        SDKContextHolder.getInstance().getStateManager().updateSdkRunningState(SDKRunningState.NORMAL);
                        dialog.dismiss();
                    }
                },
                getString(R.string.awsdk_dialog_cancel),
                false);
    }

    private void openDateSettings(DialogInterface dialog, int which) {
        // The flag and the state are reset before leaving, so returning from settings does not
        // show the dialog again.
        invalidSystemTime = false;

        SDKContextHolder.getInstance().getStateManager().updateSdkRunningState(SDKRunningState.NORMAL);
        dialog.dismiss();

        Intent setTimeIntent = new Intent(Settings.ACTION_DATE_SETTINGS);
        startActivity(setTimeIntent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only from onStart until onStop, so the listener only reacts while the
        // activity is visible.
        registerRunningStateListener();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterRunningStateListener();
    }

    private void registerRunningStateListener() {
        SDKContextHolder.getInstance().getStateManager().registerListener(runningStateListener);
    }

    private void unregisterRunningStateListener() {
        SDKContextHolder.getInstance().getStateManager().unRegisterListener(runningStateListener);
    }

    protected void applyBranding() {
        // When the application is not a BrandingHost no branding is applied.
        if (getApplicationContext() instanceof BrandingHost) {
            onBrandingReady(((BrandingHost) getApplicationContext()).getBrandingController());
        }
    }
}
