/*
 * Runs the SDK login flow: it picks a login step, shows the matching fragment, and reports the
 * outcome to the caller. onCreate creates the AuthenticationPresenter and hands it to the base
 * class as passcodeHelper. It then either starts presenter authentication (login mode or change to
 * user/password) or jumps straight to the step given by the auth-type extra. Steps arrive in
 * onStepChanged, which swaps fragments into one back-stacked container. Errors finish with result
 * code 100 and a message extra.
 */
package com.lanrilor.login.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lanrilor.auth.saml.SamlFragment;
import com.lanrilor.core.R;
import com.lanrilor.login.AppAuthenticator;
import com.lanrilor.login.LoginDialogs;
import com.lanrilor.login.ui.fragments.PasscodeHost;
import com.lanrilor.login.ui.fragments.TokenLoginFragment;
import com.lanrilor.login.ui.fragments.UsernamePasswordFragment;
import com.lanrilor.login.ui.presenter.AuthenticationPresenter;
import com.lanrilor.login.ui.view.ChangePasscodeView;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.SDKStatusCode;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;

public class SDKAuthenticationActivity extends SDKAuthBaseActivity implements PasscodeHost, ChangePasscodeView, LoginListener {
    private static final String TAG = "SDKAuthenticationActivi";
    public static final String EXTRA_IS_CHANGE_TO_USER_PASS = "isChangeToUserPass";
    /**
     * Read by the base class's isForceAuth; when true, the base onResume stops after the
     * attempt-limit and other-app checks.
     */
    public static final String EXTRA_FORCE_AUTH = "force_auth";
    public static final String EXTRA_AUTH_TYPE = "auth_type";
    public static final String EXTRA_AUTH_BUNDLE = "auth_bundle";
    public static final String EXTRA_IS_FROM_USER_INPUT = "is_from_user_input";
    public static final String EXTRA_LOGIN_RESULT = "loginResult";
    public static final String EXTRA_IS_LOGIN_MODE = "isLoginMode";

    private AuthenticationPresenter presenter;
    private ProgressBar progressBar;
    private boolean isChangeToUserPass;

    /**
     * Defaults to 2 when there is no intent or extra; onStepChanged maps 2 to the
     * username/password fragment.
     */
    private int getAuthType() {
        Intent intent = getIntent();
        return intent != null ? intent.getIntExtra(EXTRA_AUTH_TYPE, 2) : 2;
    }

    private boolean isFromUserInput() {
        Intent intent = getIntent();
        return intent != null && intent.getBooleanExtra(EXTRA_IS_FROM_USER_INPUT, false);
    }

    /**
     * A set passcode always returns true. Otherwise, 0 or 1 attempts return true if the user is
     * not logged in or the screen is in login mode, so a logged-in user with 1 attempt and no
     * login mode gets false. 2 or 3 attempts return true. Any other count returns false, which
     * lets the base onResume go on to its login check.
     */
    @Override
    protected boolean needsAuthentication() {
        int count = dataModel.getOfflineAttempts();
        boolean isLoggedIn = dataModel.isLoggedIn();
        boolean isPinSet = dataModel.isPasscodeSet();

        if (isPinSet) {
            return true;
        }

        switch (count) {
            case 0:
            case 1:
                return !isLoggedIn || isPasscodeValid();
            case 2:
            case 3:
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onLastAttemptReminder() {
        super.showLastAttemptReminder();
    }

    @Override
    public boolean isPasscodeValid() {
        Intent intent = getIntent();
        return intent != null && intent.getBooleanExtra(EXTRA_IS_LOGIN_MODE, false);
    }

    @Override
    public void onStepChanged(int nextStep) {
        String message = "handleAuthType() called with: authType = [" + nextStep + "]";

        // The login helper is reset on every step, including the error and finish steps.
        loginManager.resetLoginHelper();
        Fragment fragment = null;
        // Step codes: -1 is an error, 0 means done, 2 is username/password, 3 is token, 4 is SAML.
        // Any other value changes nothing.
        switch (nextStep) {
            case -1:
                onAuthenticationError(new LanriLorSDKException(SDKStatusCode.SDK_SERVER_COMMUNICATION_FAILED));
                break;
            case 0:
                if (loginManager.isLockedState()) {
                    // Authentication is restarted through AppAuthenticator only in the locked
                    // state; this screen finishes either way.
                    AppAuthenticator.getInstance(getApplicationContext()).startAuthentication(this);
                }
                finish();
                break;
            case 3:
                fragment = TokenLoginFragment.newInstance(presenter.isPasscodeReset());
                break;
            case 2:
                fragment = UsernamePasswordFragment.newInstance(isChangeToUserPass);
                break;
            case 4:
                fragment = SamlFragment.newInstance(presenter.getToken());
                break;
            default:
                break;
        }

        // Skipped when the step has already finished the activity. commitAllowingStateLoss lets
        // the commit go through even after state has been saved.
        if (fragment != null && !isFinishing()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.awsdk_fragment, fragment)
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public void showMessage(String message) {
        if (isResumed) {
            LoginDialogs.showErrorInfoDialog(getString(R.string.awsdk_login_error), message, this);
        }
    }

    @Override
    public void onPasscodeResult(int passcodeType) {
        // Steps from the passcode host are ignored while paused.
        if (isResumed) {
            onStepChanged(passcodeType);
        }
    }

    @Override
    public void onAuthenticationError(LanriLorSDKException exception) {
        // Any status other than the two network cases gets the unknown-error text.
        int errorMessage = R.string.awsdk_unknown_error;
        switch (exception.getStatusCode()) {
            case SDK_SERVER_COMMUNICATION_FAILED:
                errorMessage = R.string.awsdk_message_invalid_network_communication;
                break;
            case SDK_CONTEXT_NO_NETWORK:
                errorMessage = R.string.awsdk_no_internet_connection_message;
                break;
        }
        String errorText = getString(errorMessage);
        Intent authIntent = new Intent();
        authIntent.putExtra(EXTRA_LOGIN_RESULT, errorText);
        // Result 100 carries the message in EXTRA_LOGIN_RESULT; onBackPressed sends the same code
        // without extras.
        setResult(100, authIntent);
        finish();
    }

    @Override
    public void showCancel() {
        clearAppDataWithMessage();
    }

    @Override
    public void showHint(String errorMessage) {
        if (isResumed) {
            Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onLoginFinished(boolean done) {
        if(progressBar!=null) {
            progressBar.setVisibility(done ? View.VISIBLE : View.GONE);
        }
    }


    @Override
    public void onBackPressed() {
        // Three cases. On the last entry, with user input and a locked presenter, it sends result
        // 100 and finishes. With more entries, or when not in login mode while the SDK is not
        // idle, back is handled normally. Otherwise the screen finishes.
        int stackCount = getSupportFragmentManager().getBackStackEntryCount();
        boolean noMoreHistory = stackCount == 1;
        if (noMoreHistory && isFromUserInput() && presenter.isLocked()) {
            setResult(100);
            finish();
        } else if (!noMoreHistory || (!isPasscodeValid() && SDKContextHolder.getInstance().getState() != SDKContext.State.IDLE)) {
            super.onBackPressed();
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Created before super.onCreate so that passcodeHelper is set before any base lifecycle
        // code, such as onResume, uses it.
        presenter = new AuthenticationPresenter(getApplicationContext(), this);
        passcodeHelper = presenter;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.awsdk_login_activity);
        progressBar = (ProgressBar) findViewById(R.id.awsdk_progress);
        // On recreation the fragment manager restores the fragment that was shown, so no new step
        // is started.
        if (savedInstanceState != null) {
            return;
        }
        Intent intent = getIntent();
        if (intent != null) {
            isChangeToUserPass = intent.getBooleanExtra(EXTRA_IS_CHANGE_TO_USER_PASS, false);
        }

        if (isPasscodeValid() ||
                isChangeToUserPass) {
            presenter.startAuthentication();
        } else {
            onStepChanged(getAuthType());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only below Android N and while the SDK is idle does pausing cancel the flow and finish
        // every activity in the task.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N &&
                SDKContextHolder.getInstance().getState() == SDKContext.State.IDLE) {
            setResult(Activity.RESULT_CANCELED);
            androidx.core.app.ActivityCompat.finishAffinity(this);
        }
    }
}
