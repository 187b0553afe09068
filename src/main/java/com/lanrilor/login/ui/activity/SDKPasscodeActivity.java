/*
 * Runs the device passcode screens by swapping an entry fragment and a set-passcode fragment in
 * one container, and passing the user's input to a DevicePasscodePresenter. Fragments call back
 * through the PasscodeHost methods, which delegate to the presenter and feed most returned integer
 * codes into handleResultCode. That method picks the next fragment, an error text, a data wipe or
 * success. Work the presenter finishes later reports through onResult or onError, which read the
 * mIsVerifying and mNeedAuthentication flags set earlier. mCurrentFragment must match the visible
 * fragment so that errors and progress reach it.
 */
package com.lanrilor.login.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.lanrilor.core.R;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.TokenUtil;
import com.lanrilor.login.biometric.BiometricUtility;
import com.lanrilor.login.ui.fragments.BrandedFragment;
import com.lanrilor.login.ui.fragments.EnterPasscodeFragment;
import com.lanrilor.login.ui.fragments.PasscodeHost;
import com.lanrilor.login.ui.fragments.SetPasscodeFragment;
import com.lanrilor.login.ui.presenter.DevicePasscodePresenter;
import com.lanrilor.login.ui.view.LoginScreen;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.SDKStatusCode;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations;
import com.lanrilor.sdk.p2p.ChannelProvider;
import com.lanrilor.sdk.shareddevice.ClearReasonCode;

import java.security.SecureRandom;

import org.koin.java.KoinJavaComponent;

public class SDKPasscodeActivity extends SDKAuthBaseActivity implements
        LoginScreen, PasscodeHost, SdkContextOperations.ResultCallback {
    private static final String TAG = "SDKPasscodeActivity";

    public static final String EXTRA_CHANGE_PASSCODE_REQUEST = "change_pascode_request_extra";
    /**
     * Request code for the login activity started by resetPasscode, matched again in
     * onActivityResult.
     */
    private static final int REQUEST_AUTHENTICATION = 10;

    /**
     * Action tags handed to the presenter and given back as onResult's action argument:
     * ACTION_VERIFY resets presenter state, any other action clears it.
     */
    private static final int ACTION_NEW_PASSCODE = 1;
    private static final int ACTION_VERIFY = 2;
    private static final int ACTION_CHANGE = 3;

    private DevicePasscodePresenter mPasscodePresenter;
    /**
     * Set by changePasscode and cleared in onResult for ACTION_VERIFY or in onError; while it is
     * true, an error shows the initialization-failed text instead of counting a failed attempt.
     */
    private boolean mIsVerifying;
    private Fragment mCurrentFragment;
    /**
     * Chosen in onCreate; when true, a successful check leads to SetPasscodeFragment instead of
     * finishing.
     */
    private boolean mNeedAuthentication;
    private boolean mSharedDeviceMode;

    private Fragment findFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.awsdk_fragment);
    }

    /**
     * A null fragment is ignored; each shown fragment goes on the back stack so Back returns to
     * the one before it.
     */
    private void showFragment(Fragment fragment) {
        if (fragment != null) {
            mCurrentFragment = fragment;
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.awsdk_fragment, fragment)
                    .addToBackStack(null)
                    .commit();
        }
    }

    public static void startChangePasscode(@NonNull Context context) {
        // The static field and the intent extra get the same fresh random value.
        changePasscodeRequestTime = new SecureRandom().nextLong();
        Intent startCap = new Intent(context, SDKPasscodeActivity.class);
        startCap.setAction(context.getPackageName() + ".login.SDKPasscodeActivity.CHANGE_PASSCODE");
        startCap.putExtra(EXTRA_CHANGE_PASSCODE_REQUEST, changePasscodeRequestTime);
        context.startActivity(startCap);
    }

    /**
     * Determines whether or not the MAM session is still active.
     * @return boolean value for whether or not the session is still active
     */
    private boolean isSessionActive () {
        // Example: SDK not idle but passcode enforced gives false, so onCreate asks for the
        // passcode rather than going straight to setting one.
        return SDKContextHolder.getInstance().getState() != SDKContext.State.IDLE &&
                !mPasscodePresenter.isEnforced();
    }

    /**
     * Handles the user clicking back.
     */
    @Override
    public void onBackPressed() {
        // Finishes when the session is active, the SDK is idle or this is a change request;
        // otherwise pops the back stack and resyncs mCurrentFragment, because the visible fragment
        // changed.
        if (isSessionActive()
                || SDKContextHolder.getInstance().getState() == SDKContext.State.IDLE
                || isChangePasscodeRequest()) {
            finish();
        } else {
            super.onBackPressed();
            mCurrentFragment = findFragment();
        }
    }

    @Override
    public void onPasscodeResult(int result) {
        // Not used in this class
    }

    @Override
    public int getPolicyMode() {
        return mPasscodePresenter.getPolicyMode();
    }

    @Override()
    protected void onCreate(
        final Bundle savedInstanceState) {
        // The presenter is assigned before super.onCreate, so the base class's passcodeHelper is
        // already set while its onCreate runs.
        passcodeHelper = mPasscodePresenter = new DevicePasscodePresenter(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.awsdk_passcode_activity);

        // The shared-device flag is read only when the SDK is not idle and the application
        // implements ChannelProvider; otherwise it stays false.
        if ((SDKContextHolder.getInstance().getState() != SDKContext.State.IDLE)
                && getApplicationContext() instanceof ChannelProvider) {
            mSharedDeviceMode = ((ChannelProvider) getApplicationContext()).isSharedDevice();
        }

        BrandedFragment fragment;
        // An active session skips verification and opens the set-passcode screen directly.
        if (isSessionActive()) {
            mNeedAuthentication = false;
            fragment = SetPasscodeFragment.newInstance(false, mSharedDeviceMode);
        } else {
            if (mPasscodePresenter.hasPasscode() || isChangePasscodeRequest()) {
                mNeedAuthentication = true;
            } else {
                mNeedAuthentication = false;
            }
            fragment = EnterPasscodeFragment.newInstance(mNeedAuthentication, mSharedDeviceMode,
                    mPasscodePresenter.getState());
        }

        showFragment(fragment);
    }

    /**
     * Code 10 continues after a correct passcode, 5 wipes app data, 6 shows the error plus a
     * last-attempt reminder, 4 and 11 show only the error, and 101 shows progress; any other code
     * does nothing.
     */
    private void handleResultCode(final int resultCode) {
        if (resultCode == 10) {
            // After code 10, a needed authentication or a change request moves on to setting a new
            // passcode; otherwise the flow ends in success.
            if (mNeedAuthentication || isChangePasscodeRequest()) {
                showFragment(SetPasscodeFragment.newInstance(mNeedAuthentication, mSharedDeviceMode));
            } else {
                onAuthenticationSuccess();
            }
        } else if (resultCode == 5) {
            clearAppDataWithMessage();
        } else if (resultCode == 6) {
            setPasscodeText(mPasscodePresenter.getErrorMessage(resultCode, getApplicationContext()));
            showLastAttemptReminder();
        } else if (resultCode == 4 || resultCode == 11) {
            setPasscodeText(mPasscodePresenter.getErrorMessage(resultCode, getApplicationContext()));
        } else if (resultCode == 101) {
            // authentication still in progress
            showProgressDialog(R.string.awsdk_authenticating);
        }
    }

    @Override
    public void onError(LanriLorSDKException exception) {
        // Each completion path calls onRetry first, in onError as in onResult.
        onRetry();
        // An unknown-format initialization failure wipes app data no matter which step was
        // running.
        if (exception != null && exception.getStatusCode() == SDKStatusCode.SDK_INITIALIZE_FAILED_UNKNOWN_FORMAT) {
            passcodeHelper.clearAppData(ClearReasonCode.APP_INITIALIZATION_FAILED);
        } else if (mIsVerifying) {
            mIsVerifying = false;
            setPasscodeText(getString(R.string.awsdk_message_sdk_manager_initialization_failed));
        } else {
            // Any other error counts as a failed attempt; the presenter's returned code may be 5,
            // which wipes data through handleResultCode.
            handleResultCode(mPasscodePresenter.handleFailedAttempt());
        }
    }

    @Override()
    public int verifyPasscode(
        final char[] passcode) {
        // Verification is tagged ACTION_CHANGE, so on success onResult clears state and, when
        // mNeedAuthentication is true, shows SetPasscodeFragment.
        int result = mPasscodePresenter.authenticate(passcode, this, ACTION_CHANGE, getApplicationContext(),
                TokenUtil.isFromOtherApp(getIntent()));
        handleResultCode(result);
        return result;
    }

    @Override
    public int checkPasscode(
        final char[] passcode) {
        return mPasscodePresenter.checkPasscode(passcode, getApplicationContext());
    }

    @Override()
    public int changePasscode(
        final char[] newPasscode,
        final char[] oldPasscode) {
        // Set before saving so that an onError during the save shows the initialization message
        // instead of counting a failure.
        mIsVerifying = true;
        // Tagged ACTION_VERIFY, so onResult resets presenter state and clears mIsVerifying.
        int result = mPasscodePresenter.savePasscode(newPasscode, oldPasscode, this, ACTION_VERIFY,
                getApplicationContext());
        handleResultCode(result);
        return result;
    }

    @Override()
    public void resetPasscode () {
        // Marks the user logged out, then opens the login activity in login mode; its result
        // arrives in onActivityResult.
        mPasscodePresenter.setLoggedIn(false);
        Intent intent = new Intent(this, SDKAuthenticationActivity.class);
        intent.putExtra("isLoginMode", true);
        startActivityForResult(intent, REQUEST_AUTHENTICATION);
    }

    @Override
    public int getRetryCount() {
        return mPasscodePresenter.getRetryCount();
    }

    @Override
    public void setPasscodeText(String error) {
        // Errors go to whichever of the two fragment types is current; with any other fragment the
        // text is dropped.
        if (mCurrentFragment instanceof EnterPasscodeFragment) {
            ((EnterPasscodeFragment) mCurrentFragment).showError(error);
        } else if (mCurrentFragment instanceof SetPasscodeFragment) {
            ((SetPasscodeFragment) mCurrentFragment).showRetry(error);
        }
    }

    @Override
    public String getMessage(int code) {
        return mPasscodePresenter.getErrorMessage(code, getApplicationContext());
    }

    @Override
    public void showProgressDialog (int errorMessageResId) {
        // Inline progress is used only for an attached EnterPasscodeFragment and never for the
        // clear-data message, which always gets the base dialog.
        if (mCurrentFragment != null && mCurrentFragment instanceof EnterPasscodeFragment &&
                mCurrentFragment.isAdded() &&
                errorMessageResId != R.string.awsdk_clear_app_data_message) {
            ((EnterPasscodeFragment) mCurrentFragment).showProgress();
        } else {
            super.showProgressDialog(errorMessageResId);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful login leads to setting a new passcode without the old one; result 100
        // instead shows the login result text in the current fragment.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_AUTHENTICATION) {
                showFragment(SetPasscodeFragment.newInstance(false, mSharedDeviceMode));
            }
        } else if (resultCode == 100 && requestCode == REQUEST_AUTHENTICATION) {
            if (data != null) {
                setPasscodeText(data.getStringExtra(SDKAuthenticationActivity.EXTRA_LOGIN_RESULT));
            }
        }
    }

    @Override
    protected boolean needsAuthentication() {
        // Authentication is needed when the auth type equals 1 or it is forced.
        return (1 == dataModel.getAuthType()
                || isForceAuth());
    }

    @Override
    public void onResult(int action, Object result) {
        onRetry();

        // The auth time is recorded and the biometric key reset before branching, so every
        // successful action does both.
        dataModel.getAccount().setLastUserAuthTime(System.currentTimeMillis(), true);
        KoinJavaComponent.get(BiometricUtility.class).resetBiometricKey();

        if (action == ACTION_VERIFY) {
            mIsVerifying = false;
            mPasscodePresenter.resetState();
        } else {
            mPasscodePresenter.clearState();
            // Returns early so success is not reported until the user has set a new passcode.
            if (action == ACTION_CHANGE && mNeedAuthentication) {
                showFragment(SetPasscodeFragment.newInstance(false, mSharedDeviceMode));
                return;
            }
        }

        onAuthenticationSuccess();
    }
}
