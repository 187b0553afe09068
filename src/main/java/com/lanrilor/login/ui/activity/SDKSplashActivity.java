/*
 * Drives the login splash screen. On creation it builds a LoginSplashChain from the application
 * context and inserts the application's handlers; onResume starts the chain whenever it is not
 * running. The chain reports back through this activity: recordStep animates the progress bar,
 * navigate and navigateWithData open the screen for a numbered step or show a snackbar, onError
 * turns a status code into a dialog, and onResult starts authentication. Each screen is launched
 * with its step number as request code, so onActivityResult can map the result to a step and set
 * pendingResume, and the next onResume calls the stored FlowStepCallback to go on. currentStep and
 * loginCallback hold the step in progress between these calls, and a named login timer is stopped
 * and restarted around pauses and permission prompts.
 */
package com.lanrilor.login.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.VisibleForTesting;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lanrilor.core.R;
import com.lanrilor.login.AppAuthenticator;
import com.lanrilor.login.LoginDialogs;
import com.lanrilor.login.SDKLoginSettingsHelper;
import com.lanrilor.login.branding.BrandingController;
import com.lanrilor.login.session.SessionManager;
import com.lanrilor.login.ui.fragments.MessageDialogFragment;
import com.lanrilor.login.ui.jsonmodel.AuthMetaData;
import com.lanrilor.login.ui.view.LockListener;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.SDKManager;
import com.lanrilor.sdk.SsoSessionReturnCode;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations;
import com.lanrilor.sdk.context.awsdkcontext.handlers.SDKBaseHandler;
import com.lanrilor.sdk.context.awsdkcontext.enrollment.BaseUiHandler;
import com.lanrilor.sdk.context.awsdkcontext.enrollment.FlowStepCallback;
import com.lanrilor.sdk.context.awsdkcontext.login.LoginSplashChain;
import com.lanrilor.sdk.context.awsdkcontext.login.ManagedAppChain;
import com.lanrilor.sdk.context.awsdkcontext.login.ManagedAppChainHost;
import com.lanrilor.sdk.shareddevice.ClearReasonCode;
import com.lanrilor.util.LanriLorLog;
import com.google.android.material.snackbar.Snackbar;

import app.util.anim.ProgressBarAnimation;
import app.timer.TimerManager;

/**
 * Splash Activity to initialize the SDK.
 */
public class SDKSplashActivity extends SDKSplashBaseActivity implements SdkContextOperations.ResultCallback, BaseUiHandler.UiHost, LockListener, SDKBaseHandler.StepListener {

    private static final String TAG = "SDKSplashActivity";
    private static final String DEFAULT_APP_NAME = "Companion App";

    /**
     * onRequestPermissionsResult only acts on results that carry this request code.
     */
    private static final int PERMISSION_REQUEST_CODE = 100;

    /**
     * Bundle key that keeps permissionRequested across recreation, so an earlier prompt still
     * leads to the settings snackbar rather than a second system prompt.
     */
    private static final String PERMISSION_CHECKED_KEY = "is_permission_checked";
    private static final String PACKAGE_SCHEME = "package";

    public static final int MAX_PROGRESS = 100;

    /**
     * Appended to the other app's package name to form the intent action in
     * showOtherAppInitSnackbar; request code 8 selects this suffix.
     */
    private static final String AUTHENTICATION_INIT_ACTION = ".login.SDKAuthenticationActivity.INIT";

    private static final String PASSCODE_INIT_ACTION = ".login.SDKPasscodeActivity.INIT";

    /**
     * Both extras are set to true on the intent that opens the other app's init screen.
     */
    public static final String INIT_RESULT_FROM_OTHER_APP_KEY = "init_result_from_other_aw_app";
    public static final String INIT_AES_WRAP_TOKEN_KEY = "init_aes_wrap_token";

    /**
     * Tag of the timer created in onCreate; every later getTimer call here looks it up by this
     * tag.
     */
    private static final String LOGIN_TIMING_TAG = "Login";

    /**
     * Number of the step in progress as passed to navigate. 0 means none is pending, and onResume
     * only re-navigates when it is nonzero. It is cleared once a screen is launched or an SSO step
     * is handled.
     */
    private int currentStep = 0;

    /**
     * Set when a launched step returns OK or the phone permission is granted at step 10; the next
     * onResume clears it and calls loginCallback.proceed once.
     */
    protected boolean pendingResume = false;
    private ImageView splashImage;
    /**
     * True once the system permission prompt has been shown, which startLoginFlow uses to choose
     * between prompting again and the settings snackbar.
     */
    private boolean permissionRequested;
    /**
     * Phone permission rationale dialog; onPause cancels it and sets this to null so it can be
     * built again.
     */
    private AlertDialog alertDialog;
    /**
     * Callback from the latest navigate or navigateWithData call, used to let the chain continue.
     */
    private FlowStepCallback loginCallback;
    private ProgressBar progressBar;

    /**
     * Stays null when the application context is not a ManagedAppChainHost, in which case onResume
     * does not start a chain.
     */
    private LoginSplashChain sdkContext;

    @VisibleForTesting
    public int getThemeResId() {
        return R.style.SDKSplashTheme;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.hide();
        }

        TimerManager.getInstance().createTimer(LOGIN_TIMING_TAG);

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        splashImage = (ImageView) findViewById(R.id.splash_image);
        progressBar = (ProgressBar) findViewById(R.id.splash_progress);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        // After recreation the saved flag is restored, so a permission that was already asked for
        // goes to the settings snackbar path.
        if (savedInstanceState != null) {
            permissionRequested = savedInstanceState.getBoolean(PERMISSION_CHECKED_KEY, false);
        }

        // The chain is only built when the application implements ManagedAppChainHost;
        // initSdkWithContext also casts the application to ManagedAppChain.ChainConfig. Nothing is
        // started here: onResume starts the chain.
        if (getApplicationContext() instanceof ManagedAppChainHost) {
            sdkContext = new LoginSplashChain(this, this, (ManagedAppChainHost) getApplicationContext(), this);
            initSdkWithContext(sdkContext, sdkContext.getCallback());
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public int getSplashTheme() {
        return R.style.SDKSplashTheme;
    }

    /**
     * Runs for step 10. With the permission granted it clears the step and lets the chain proceed.
     * Without it the timer is stopped while the user decides, and one of three paths is taken: the
     * rationale dialog when the platform asks for a rationale, the system prompt if it was never
     * requested, or else the settings snackbar. The platform reports no rationale both before the
     * first request and after a permanent denial, and permissionRequested tells these two cases
     * apart.
     */
    protected void startLoginFlow() {
        if (hasPhonePermission()) {
            currentStep = 0;
            loginCallback.proceed();
        } else {
            TimerManager.getInstance().getTimer(LOGIN_TIMING_TAG).stop();
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                showPhonePermissionDialog();
            } else {
                if (!permissionRequested) {
                    requestPhonePermission();
                } else {
                    showPermissionSettingsSnackbar();
                }
            }
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCreate can restore it.
        outState.putBoolean(PERMISSION_CHECKED_KEY, permissionRequested);
    }

    @Override
    protected void onPause() {
        super.onPause();
        dismissErrorDialog();
        TimerManager.getInstance().getTimer(LOGIN_TIMING_TAG).stop();
        // Cancelled on pause; showPhonePermissionDialog builds a new one later because it checks
        // for a null or hidden dialog.
        if (alertDialog != null) {
            alertDialog.cancel();
            alertDialog = null;
        }
    }

    /**
     * A denial leaves pendingResume false while currentStep stays 10, so the following onResume
     * navigates to step 10 again and startLoginFlow goes on to the rationale or snackbar path. The
     * timer restarts whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // step 10 is the one that asked for the phone permission
        if (requestCode == PERMISSION_REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && currentStep == 10) {
            pendingResume = true;
        }
        TimerManager.getInstance().getTimer(LOGIN_TIMING_TAG).start();
    }

    @Override
    protected void onResume() {
        // The base onResume sets isResumed to true first, so the launches and dialogs below are
        // allowed to run.
        super.onResume();
        TimerManager.getInstance().getTimer(LOGIN_TIMING_TAG).start();
        // The branches are in priority order. A chain that is not running is started. A running
        // chain with pendingResume set continues through proceed. Otherwise a step still recorded
        // in currentStep is entered again, for example a screen that was not launched while the
        // activity was paused.
        if (sdkContext != null && !sdkContext.isRunning()) {
            sdkContext.start();
        } else if (pendingResume) {
            pendingResume = false;
            if (loginCallback != null) {
                loginCallback.proceed();
            }
        } else if (loginCallback != null && currentStep != 0) {
            navigate(currentStep, loginCallback);
        }
    }

    /**
     * Closes the dialog shown under ERROR_DIALOG_TAG, and only while resumed; the base class
     * closes a dialog under a different tag.
     */
    private void dismissErrorDialog() {
        if (isResumed) {
            MessageDialogFragment errorDialog = (MessageDialogFragment) getSupportFragmentManager().findFragmentByTag(LoginDialogs.ERROR_DIALOG_TAG);
            if (errorDialog != null) {
                errorDialog.dismiss();
            }
        }
    }

    protected boolean hasPhonePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Called from the base applyBranding on every resume. Before Lollipop the progress drawable is
     * tinted with a color filter, because setProgressTintList only exists from API 21. With no
     * primary color the bar keeps its default look.
     */
    @Override
    public void onBrandingReady(BrandingController brandingController) {
        Integer primaryColor = brandingController.getPrimaryColor();
        if (primaryColor != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                progressBar.getProgressDrawable().setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            } else {
                progressBar.setProgressTintList(ColorStateList.valueOf(primaryColor));
            }
        }
        brandingController.loadSplashBranding(bitmap -> setSplashBitmap(bitmap));
    }


    protected void requestPhonePermission() {
        // Set before the prompt, so a later denial leads to the settings snackbar instead of
        // another prompt.
        permissionRequested = true;
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, PERMISSION_REQUEST_CODE);
    }

    /**
     * Request code 8 selects the authentication action and any other code selects the passcode
     * action; for example, package "p" with code 8 gives "p.login.SDKAuthenticationActivity.INIT".
     * The label falls back to DEFAULT_APP_NAME when the name is empty or is the literal text
     * "null". The snackbar stays until its Open button is tapped.
     */
    protected void showOtherAppInitSnackbar(final int requestCode, String sourcePackage, String sourceAppName) {
        final String action = sourcePackage + (requestCode == 8 ? AUTHENTICATION_INIT_ACTION : PASSCODE_INIT_ACTION);
        String appLabel = TextUtils.isEmpty(sourceAppName) || "null".equals(sourceAppName) ? DEFAULT_APP_NAME : sourceAppName;
        Snackbar.make(findViewById(android.R.id.content), this.getString(R.string.awsdk_init_other_app_first, SDKLoginSettingsHelper.getAppLabel(getApplicationContext()), appLabel), Snackbar.LENGTH_INDEFINITE).setAction(this.getString(R.string.awsdk_open), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchOtherAppInit(action, requestCode, v);
            }
        }).show();
    }

    /**
     * The request code is passed on, so the cases for 8 and 9 in onActivityResult handle the
     * return. If no activity answers the action, the chain is restarted instead.
     */
    private void launchOtherAppInit(String action, int requestCode, View view) {
        try {
            Intent intent = createInitIntent(action);
            startActivityWithFlags(intent, requestCode, Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } catch (ActivityNotFoundException ex) {
            LanriLorLog.warn(TAG, "Activity not found exception, the package for other activity may be removed");
            sdkContext.start();
        }
    }

    @Override
    public void onLock() {
        // A lock restarts the chain with skipChecks false, an unlock with it true.
        sdkContext.setSkipChecks(false);
        sdkContext.start();
    }

    @Override
    public void onUnlock() {
        sdkContext.setSkipChecks(true);
        sdkContext.start();
    }

    private Intent createInitIntent(final String action) {
        String msg = "start other activity init step: " + action;
        // An implicit intent with only the action and two boolean extras set to true; the system
        // resolves which app receives it.
        Intent intent = new Intent(action);
        intent.putExtra(INIT_RESULT_FROM_OTHER_APP_KEY, true);
        intent.putExtra(INIT_AES_WRAP_TOKEN_KEY, true);
        return intent;
    }

    private void setSplashBitmap(Bitmap bitmap) {
        // A null bitmap keeps the image from the layout.
        if (bitmap != null) {
            splashImage.setImageBitmap(bitmap);
        }
    }

    /**
     * Maps the status code to a message. The gateway errors, the MAG fetch failure and the tunnel
     * config error make the dialog cancelable, and the gateway message formats in the numeric
     * code. An unknown-format init failure instead shows the clear-data dialog, only while
     * resumed, and returns without a login error. Any other code shows the unexpected-error text
     * with its numeric code.
     */
    @Override
    public void onError(LanriLorSDKException error) {
        String msg;
        boolean isCancelable = false;
        switch (error.getStatusCode()) {
            case SDK_CONTEXT_NO_NETWORK:
                msg = getString(R.string.awsdk_no_internet_connection_message);
                break;
            case SDK_CONTEXT_NOT_ABLE_TO_INITIALIZE:
                msg = getString(R.string.awsdk_message_sdk_manager_initialization_failed);
                break;
            case SDK_CONTEXT_NOT_ABLE_TO_FETCH_SDK_SETTING:
                msg = getString(R.string.awsdk_message_sdk_settings_fetch_failed);
                break;
            case SDK_CONTEXT_NOT_ABLE_TO_FETCH_APP_SETTING:
                msg = getString(R.string.awsdk_message_application_settings_fetch_failed);
                break;
            case SDK_CONTEXT_EULA_FETCH_FAILED:
                msg = getString(R.string.awsdk_message_eula_failure);
                break;
            case GATEWAY_PROXY_TYPE_NOT_SUPPORTED:
            case GATEWAY_FAILED_IN_CONFIGURING:
            case GATEWAY_PROXY_NOT_ENABLED:
            case GATEWAY_INVALID_CONFIG:
            case SDK_CONTEXT_MAG_FETCH_FAILED:
                isCancelable = true;
                msg = String.format(getString(R.string.awsdk_gateway_message), error.getStatusCode().getCode());
                break;
            case SDK_INITIALIZE_FAILED_UNKNOWN_FORMAT:
                if (isResumed) {
                    dismissErrorDialog();
                    LoginDialogs.showClearDataDialog(ClearReasonCode.APP_INITIALIZATION_FAILED, this);
                }
                return;
            case SDK_NO_ANCHOR_APP_FAILED:
                msg = getString(R.string.awsdk_message_cannot_work_in_standalone);
                break;
            case SDK_CERT_PINNING_FAILED:
                msg = getString(R.string.awsdk_cert_pinning_failed);
                break;
            case SDK_SERVER_COMMUNICATION_FAILED:
                msg = getString(R.string.awsdk_message_invalid_network_communication);
                break;
            case TUNNEL_SDK_CONFIG_FETCH_ERROR:
                msg = getString(R.string.awsdk_tunnel_sdk_config_fetch_error);
                isCancelable=true;
                break;
            case SDK_APP_NOT_SUPPORTED:
                msg = getString(R.string.awsdk_app_not_supported);
                break;
            case SDK_APP_NOT_ALLOWED_ON_COPE:
                msg = getString(R.string.personal_side_cope_restriction);
                break;
            default:
                msg = getString(R.string.awsdk_unexpected_lanrilor_exception, String.valueOf(error.getStatusCode().getCode()));
                break;
        }

        showLoginResult(msg, isCancelable);
    }

    protected void showLoginResult(String message, boolean isCancelable) {
        // The previous error dialog is dismissed first so dialogs don't stack; nothing is shown
        // while the activity is not resumed.
        dismissErrorDialog();
        if (isResumed) {
            LoginDialogs.showNonCancelableLoginError(message, true, this, this, isCancelable);
        }
    }

    protected void showPhonePermissionDialog() {
        // Guarded so only one rationale dialog is showing. It cannot be cancelled, so accepting
        // it, which requests the permission, is the only way out.
        if (isResumed && (alertDialog == null || !alertDialog.isShowing())) {
            alertDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.awsdk_alert_message)).setMessage(
                    getString(R.string.awsdk_login_request_phone_permission_rationale_full))
                    .setCancelable(false).setPositiveButton(getString(R.string.awsdk_accept), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onPermissionRationaleAccepted(dialog, which);
                        }
                    }).show();
        }
    }

    /**
     * Used once the permission has been requested and the platform gives no rationale. The button
     * opens this app's details page in system settings, addressed by a "package" scheme URI built
     * from the package name.
     */
    protected void showPermissionSettingsSnackbar() {
        Snackbar.make(findViewById(android.R.id.content), getString(R.string.awsdk_login_request_phone_permission_rationale), Snackbar.LENGTH_INDEFINITE).setAction(getString(R.string.awsdk_action_settings), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAppSettings(v);
            }
        }).show();
    }

    private void onPermissionRationaleAccepted(DialogInterface dialog, int which) {
        requestPhonePermission();
    }

    private void openAppSettings(View view) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts(PACKAGE_SCHEME, this.getPackageName(), null));
        startActivity(intent);
    }

    /**
     * While the activity is not resumed nothing is launched and currentStep is kept, so onResume
     * launches the step then. After a launch currentStep is cleared so the return to onResume does
     * not open the screen again; the result arrives through onActivityResult instead.
     */
    protected void startActivityWithFlags(Intent intent, int requestCode, int flag) {
        if (isResumed) {
            intent.setFlags(flag);
            startActivityForResult(intent, requestCode);
            currentStep = 0;
        }
    }

    protected void initSdk() {
        // Starts authentication on the application-wide authenticator and passes this activity to
        // it.
        AppAuthenticator.getInstance(getApplicationContext()).startAuthentication(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        int resumeRequestCode = requestCode;

        if (resultCode == Activity.RESULT_OK) {
            // request codes are the login flow step numbers used in navigate()
            switch (resumeRequestCode) {
                case 2:
                case 3:
                case 5:
                    pendingResume = true;
                    return;
                case 6:
                    // Recorded so that step 1 later tells the authentication screen, through
                    // is_from_user_input, that the server came from user input.
                    sdkContext.setServerSource(SDKDataModel.ServerSource.USER_INPUT);
                    pendingResume = true;
                    return;
                // Case 12 marks the user authenticated and then falls through to 13. While the SDK is active,
                // 13 falls through to the setLocked branch; while idle it relaunches the
                // splash and finishes.
                case 12:
                    sdkContext.setAuthenticated(true);
                case 13:
                    if (!isSdkActive()) {
                        SessionManager.launchSplash(getApplicationContext());
                        finish();
                        return;
                    }
                case 1:
                case 8:
                case 9:
                case 777:
                    pendingResume = true;
                    sdkContext.setLocked(true);
                    return;
                default:
                    return;
            }

        } else if (resultCode == 100) {
            currentStep = 0;
            if (requestCode == 1 && data != null) {
                // onActivityResult runs before onResume, while isResumed is still false, so it is
                // set here to let showLoginResult display the dialog.
                isResumed = true;
                String errorString = data.getStringExtra(SDKAuthenticationActivity.EXTRA_LOGIN_RESULT);
                showLoginResult(errorString, false);
            } else {
                // onResume sees the chain as not running and calls start.
                sdkContext.setRunning(false);
            }
        } else {
            finish();
        }
    }

    @Override
    public void onResult(int tag, Object object) {
        // Runs when the chain finishes; the timer is stopped before authentication starts.
        TimerManager.getInstance().getTimer(LOGIN_TIMING_TAG).stop();
        String msg = "onSuccess : Time cost of login flow:" + TimerManager.getInstance().getTimer(LOGIN_TIMING_TAG).getElapsed();
        SDKContextHolder.getInstance().getSdkSettings();
        SDKContextHolder.getInstance().getConsolePreferences();
        initSdk();
    }

    protected void initSdkWithContext(LoginSplashChain loginContext, SdkContextOperations.ResultCallback callback) {
        // The handlers come from the application cast to ManagedAppChain.ChainConfig, and each is
        // given the chain's own result callback.
        loginContext.insertHandlers(((ManagedAppChain.ChainConfig) getApplicationContext()).getListeners(callback));
    }

    @Override
    public void recordStep(int numberOfSteps, int step, String tag) {
        // Integer division rounds down, for example step 3 of 8 gives 300 / 8 = 37 percent;
        // numberOfSteps must be nonzero.
        int percentage = ((100 * step) / numberOfSteps);

        // Animates from the bar's current value to the new percentage over 300 ms.
        ProgressBarAnimation progressBarAnim = new ProgressBarAnimation(progressBar, progressBar.getProgress(), percentage);
        progressBarAnim.setDuration(300);
        progressBar.startAnimation(progressBarAnim);

        LanriLorLog.info(TAG, String.format("login progress current handler:%s progress %d from %d", tag, step, numberOfSteps));
    }

    @Override
    public void navigate(int stepType, FlowStepCallback proceedCallback) {
        // Stored before anything else so onResume and onActivityResult can pick up the step and
        // its callback.
        this.currentStep = stepType;
        this.loginCallback = proceedCallback;
        Intent intent = null;
        // Screen steps share startActivityWithFlags with the step number as request code. Steps 4
        // and 7 are handled inline as SSO steps and step 10 checks the phone permission. Any other
        // number only records the step.
        switch (stepType) {
            case 1:
                intent = new Intent(this, SDKAuthenticationActivity.class);
                intent.putExtra("isLoginMode", true);
                intent.putExtra("is_from_user_input", sdkContext.getServerSource() == SDKDataModel.ServerSource.USER_INPUT);
                break;
            case 777:
                intent = new Intent(this, SDKAuthenticationActivity.class);
                break;
            case 3:
                intent = new Intent(this, SDKPasscodeActivity.class);
                break;
            case 2:
                intent = new Intent(this, SDKEulaActivity.class);
                break;
            case 4:
            case 7:
                handleSsoSession(stepType);
                break;
            case 10:
                startLoginFlow();
                break;
            case 6:
                intent = new Intent(this, SDKEmailValidationActivity.class);
                break;
        }
        if (intent != null) {
            startActivityWithFlags(intent, stepType, Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
    }

    private void handleSsoSession(final int stepType) {
        // Skipped while not resumed, which keeps currentStep for onResume to try again. Step 7
        // validates the SSO session and proceeds unless validation reports authentication in
        // progress. Step 4 ends the session and prompts for a passcode, and proceeds only when the
        // broker app is not available. The step is then cleared.
        if (isResumed) {
            boolean problem = false;
            if (stepType == 7) {
                problem = SsoSessionReturnCode.AUTH_IN_PROGRESS != SDKManager.validateSSOSession(this);
            } else {
                problem = SsoSessionReturnCode.BROKER_APP_NOT_AVAILABLE == SDKManager.endSSOSessionAndPromptPasscode(this);
            }
            if (problem) {
                loginCallback.proceed();
            }
            currentStep = 0;
        }
    }


    @Override
    public void navigateWithData(int stepType, FlowStepCallback proceedCallback, Object data) {
        this.currentStep = stepType;
        this.loginCallback = proceedCallback;
        // Only steps 8 and 9 with AuthMetaData show the snackbar; any other call only records the
        // step and callback. The step number becomes the request code for the other app's screen.
        if ((stepType == 9 || stepType == 8) && data instanceof AuthMetaData) {
            AuthMetaData otherApp = (AuthMetaData) data;
            showOtherAppInitSnackbar(stepType, otherApp.sourcePackage, otherApp.appName);
        }
    }
}
