/*
 * Drives username and password login inside a host activity that must implement PasscodeHost,
 * ChangePasscodeView and AuthResultCallback, with optional biometric sign-in through the password
 * field's icon. setupViews wires the fields, builds the LoginSettingsAccessor and decides whether
 * biometrics are offered. Next disables input, and submitPasscode then starts the login chain with
 * the entered credentials. Outcomes arrive through onResult, which records the entry time, resets
 * the biometric key and reports success, or through onError, which clears the password and shows
 * retry, last-attempt or cancel feedback. onResume and showBiometricLogin switch the icon's click
 * action between launching authentication and showing expiry or new-fingerprint messages, tracked
 * by biometricListenerSet.
 */
package com.lanrilor.login.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.lanrilor.core.R;
import com.lanrilor.crypto.keyderivation.SecureBuffers;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.TokenUtil;
import com.lanrilor.login.Credentials;
import com.lanrilor.login.LoginDialogs;
import com.lanrilor.login.biometric.AuthResultCallback;
import com.lanrilor.login.ui.view.ChangePasscodeView;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.SDKStatusCode;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModelImpl;
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations;
import com.lanrilor.sdk.context.awsdkcontext.login.LoginSettingsAccessor;
import com.lanrilor.simplifiedenrollment.views.AWEmptyTextWatcher;
import com.lanrilor.simplifiedenrollment.views.AWInputField;
import com.lanrilor.simplifiedenrollment.views.AWNextActionView;

import org.koin.java.KoinJavaComponent;

/**
 * <p/>
 * The fragment that launches username and password login.
 * This fragment works with {@link PasscodeHost} to show username/password login
 * with failed retry left after wrong username/password combination.
 * <p/>
 */

public class UsernamePasswordFragment extends BasePasscodeFragment {

    private ScrollView scrollContainer;
    private TextWatcher emptyTextWatcher;
    private static final String TAG = "SDKUserNamePasswordFragment";

    private AWInputField usernameField;
    private AWInputField passwordField;
    private ChangePasscodeView loginHost;
    private Button tokenButton;
    /**
     * True while the biometric icon shows an expiry or new-fingerprint message instead of
     * launching authentication. onResume uses it to put the login listener back once that
     * condition has cleared.
     */
    private boolean biometricListenerSet;

    private LoginSettingsAccessor authController;
    private ProgressBar biometricProgress;
    /**
     * Biometric results are applied through this main-looper handler, so the view changes run on
     * the UI thread.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());
    private AuthResultCallback callback;

    /**
     * The flag is read back by isChangeToUserPass, and when it is true setupViews does not offer
     * biometric login.
     */
    public static Fragment newInstance(boolean changeToUserPass) {
        UsernamePasswordFragment usernamePasswordFragment = new UsernamePasswordFragment();
        Bundle bundle = new Bundle(1);
        bundle.putBoolean("isChangeToUserPass", changeToUserPass);
        usernamePasswordFragment.setArguments(bundle);
        return usernamePasswordFragment;
    }


    @Override
    protected void onBiometricResult(boolean passed, int error) {
        if (passed) {
            uiHandler.post(() -> showLoadingState());
        }

        // With a host callback attached, its return value decides: false re-enables input. Without
        // a callback, only a failed scan hides the loading state. For example, passed=true with a
        // callback returning true leaves the spinner showing and the inputs disabled.
        boolean disableLoading = callback != null ? !callback.onAuthResult(passed) : !passed;

        if (disableLoading) {
            uiHandler.post(() -> hideLoadingState());
        }
    }

    /**
     * Clearing the icon listener prevents a second prompt while a result is being handled;
     * hideLoadingState sets it again.
     */
    private void showLoadingState() {
        disableInputs();
        biometricProgress.setVisibility(View.VISIBLE);
        passwordField.setOnBiometricClickListener(null);
    }

    private void hideLoadingState() {

        enableInputs();
        biometricProgress.setVisibility(View.INVISIBLE);
        LoginDialogs.keepSoftInputVisible(getActivity());
        setBiometricLoginListener();
    }

    @Override
    protected void disableInputs() {
        // Focus is moved off the text fields before they are disabled, so no disabled field keeps
        // focus.
        actionView.requestFocus();
        ((View) usernameField.getParent()).requestFocus();
        usernameField.setEnabled(false);
        passwordField.setEnabled(false);
        tokenButton.setEnabled(false);
    }

    @Override
    protected void enableInputs() {
        usernameField.setEnabled(true);
        passwordField.setEnabled(true);
        tokenButton.setEnabled(true);
        usernameField.getEditText().requestFocus();
    }

    @Override
    protected void submitPasscode() {
        String username = usernameField.getEditText().getText().toString().trim();
        // The password is read as a char array through SecureBuffers rather than as a String.
        char[] password = SecureBuffers.registerEditable(passwordField.getEditText().getText(), 101);

        // The login chain starts only while the action view is visible.
        if (actionView.getVisibility() == View.VISIBLE) {
            actionView.showProgress(true);

            SdkContextOperations.ConsoleConfig config = new SdkContextOperations.ConsoleConfig(new Credentials(username, password), 2);

            authController.startLoginChain(config);
        }
    }


    @Override
    public void onError(LanriLorSDKException e) {
        super.onError(e);

        // The base class has already handled the error; the screen is updated only when the
        // fragment is ready.
        if (!isFragmentReady()) {
            return;
        }

        SDKStatusCode errorID = e.getStatusCode();
        String errorMessage = getErrorMessage(errorID);
        String credentialsError = "SITHAuthentication failed. Reason: " + errorMessage;

        // The host is told of the retry first. For the unknown-format status nothing else changes
        // and the typed password is kept.
        loginHost.onRetry();


        if (errorID == SDKStatusCode.SDK_INITIALIZE_FAILED_UNKNOWN_FORMAT) {
            return;
        }

        passwordField.getEditText().setText("");

        // TODO: IntegerPair possibly can return null values
        if (errorID == SDKStatusCode.SDK_AUTH_ENDPOINT_INVALID_CREDS) {
            // The count left is the second value minus the first. With a pair of (3, 5), left is 2
            // and the attempt-count message shows. With (4, 5) the last-attempt reminder shows,
            // and with (5, 5) or higher the host shows cancel. A second value of 0 or less falls
            // through to the generic error message.
            int retriesLeft = authController.getIntegerPair().first;
            int maxRetries = authController.getIntegerPair().second;

            if (maxRetries > 0) {
                if (retriesLeft >= maxRetries) {
                    loginHost.showCancel();
                } else {
                    int left = maxRetries - retriesLeft;
                    if (left == 1) {
                        loginHost.onLastAttemptReminder();
                    } else {
                        loginHost.showMessage(getString(R.string.awsdk_message_invalid_username_password_attempt, left));
                    }
                }
                return;
            }
        }

        loginHost.showMessage(errorMessage);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Prefill runs here, in onViewStateRestored and at the end of setupViews, so any restored
        // password text is emptied each time and focus is reset.
        prefillUsername();
    }

    private void prefillUsername() {

        String username = authController.getUsername();
        usernameField.getEditText().setText(username);
        passwordField.getEditText().setText("");

        // Focus goes to the password field when a stored username exists, and to the username
        // field otherwise.
        AWInputField focusedField = TextUtils.isEmpty(username) ? usernameField : passwordField;
        focusedField.requestFocus();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // All three interfaces are required. onTokenClicked also casts the activity to
        // PasscodeHost, so attaching to any other activity throws at once.
        if (activity instanceof PasscodeHost
                && activity instanceof ChangePasscodeView
                && activity instanceof AuthResultCallback) {
            loginHost = ((ChangePasscodeView) activity);
            callback = ((AuthResultCallback) activity);
        } else {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained across configuration changes, so fields such as
        // biometricListenerSet persist, while setupViews still rebuilds the views and the
        // accessor.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.awsdk_fragment_username_password_login, container, false);
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // With no callback, onBiometricResult falls back to the passed flag alone.
        callback = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-evaluates the biometric icon on each resume because enrollment, expiry or the key may
        // have changed while paused.
        if (passwordField.isToggleBiometricEnabled() && biometricHelper.isBiometricAvailable(getContext())) {

            // With a valid key or failed key creation, an expired state shows the expiry message.
            // Otherwise a previously set message listener is replaced by the login listener. If no
            // message listener was set, the method returns without invalidating.
            if (biometricHelper.isBiometricKeyValid() || biometricHelper.hasKeyCreationFailed()) {

                if (biometricHelper.isBiometricExpired()) {
                    passwordField.setOnBiometricClickListener(() -> showBiometricExpiryDialog());
                    biometricListenerSet = true;
                } else if (biometricListenerSet) {
                    setBiometricLoginListener();
                    biometricListenerSet = false;
                } else {
                    return;
                }

            } else {
                // Without a usable key, the icon shows the new-fingerprint message.
                passwordField.setOnBiometricClickListener(() -> showNewFingerprintDialog());
                biometricListenerSet = true;
            }

            // Redraws the field so the icon reflects the listener chosen above.
            passwordField.invalidate();
        }
    }

    private void showNewFingerprintDialog() {
        loginHost.onCredentials(getString(R.string.biometrics_new_fingerprint_title), getString(R.string.biometrics_new_fingerprint_text));
        LoginDialogs.hideKeyboard(getActivity());
    }

    private void showBiometricExpiryDialog() {
        loginHost.onCredentials(getString(R.string.biometrics_expiry_title), getString(R.string.biometrics_expiry_text));
        LoginDialogs.hideKeyboard(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        prefillUsername();
    }

    private void setupViews(View view) {
        scrollContainer = view.findViewById(R.id.awsdk_inner_container);

        // A new accessor is built each time the views are set up. Remember-me is always on, and
        // force refresh follows isBiometricAllowed.
        authController = new LoginSettingsAccessor(this);
        authController.setRememberMe(true);

        authController.setForceRefresh(isBiometricAllowed());
        // Skipping the server check depends on TokenUtil's test of the launching intent.
        authController.setSkipServerCheck(TokenUtil.isFromOtherApp(getActivity().getIntent()));

        actionView = view.findViewById(R.id.awsdk_action_view);
        actionView.setAction(getString(R.string.awsdk_next));
        actionView.setOnClickListener(nextClickListener);

        usernameField = view.findViewById(R.id.awsdk_first);
        usernameField.setHint(getString(R.string.awsdk_username));
        usernameField.setContentDescription(getString(R.string.awsdk_username));
        ViewCompat.setImportantForAutofill(usernameField, View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);

        passwordField = view.findViewById(R.id.awsdk_second);
        passwordField.setHint(getString(R.string.awsdk_password));
        passwordField.setContentDescription(getString(R.string.awsdk_password));
        ViewCompat.setImportantForAutofill(passwordField, View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);

        // One watcher instance observes both fields, together with the scroll container and the
        // action view.
        emptyTextWatcher = new AWEmptyTextWatcher(scrollContainer, actionView, usernameField, passwordField);
        usernameField.addTextChangedListener(emptyTextWatcher);
        passwordField.addTextChangedListener(emptyTextWatcher);

        // Both fields share the same length limit.
        passwordField.setMaxLength(513);
        usernameField.setMaxLength(513);

        biometricProgress = view.findViewById(R.id.biometric_progress);

        passwordField.setInputMode(AWInputField.INPUT_MODE.PASSWORD_TEXT);
        passwordField.setOnEditorActionListener(new AWInputField.NextActionEditorListener(this, actionView));

        tokenButton = view.findViewById(R.id.awsdk_token);

        // The token button is usable only when the host reports a valid passcode; INVISIBLE keeps
        // its layout space.
        if (loginHost.isPasscodeValid()) {

            tokenButton.setVisibility(View.VISIBLE);
            tokenButton.setOnClickListener(tokenClickListener);

        } else {

            tokenButton.setVisibility(View.INVISIBLE);
        }

        // Biometric login is offered only when the accessor is configured, no valid passcode
        // exists, this is not a change-to-username-and-password launch, and the biometric mode
        // allows it. Otherwise the toggle and the icon are removed.
        if (authController.isConfigured() && !loginHost.isPasscodeValid() && !isChangeToUserPass() && shouldShowBiometric(authController.getBiometricMode())) {

            showBiometricLogin();

        } else {
            passwordField.enableBiometricToggle(false);
            passwordField.hideBiometricIcon();
        }

        prefillUsername();
    }

    private boolean isBiometricAllowed() {

        SDKDataModel sdkDataModel = new SDKDataModelImpl();
        // True only when the host has a valid passcode and a fresh SDKDataModelImpl reports
        // first-time initialization.
        return loginHost.isPasscodeValid()
                && sdkDataModel.isFirstTimeInitialized();
    }

    private boolean isChangeToUserPass() {
        Bundle args = getArguments();
        return args != null && args.getBoolean("isChangeToUserPass", false);
    }

    private void onNextClicked(View view) {
        disableInputs();
        submitPasscode();
    }

    private void onTokenClicked(View view) {
        ((PasscodeHost) getActivity()).onPasscodeResult(3);
    }

    private View.OnClickListener nextClickListener = this::onNextClicked;

    private View.OnClickListener tokenClickListener = this::onTokenClicked;

    @Override
    public void onResult(int status, Object data) {
        if (!isFragmentReady()) {
            return;
        }
        // Records when the credentials were successfully entered, on the account from the injected
        // data model, before the biometric key is reset and the host is notified.
        KoinJavaComponent.inject(SDKDataModel.class).getValue().getAccount().setLastCredentialsEntryTime(System.currentTimeMillis());
        biometricHelper.resetBiometricKey();
        loginHost.onAuthenticationSuccess();
    }

    private void launchBiometricAuth() {
        biometricHelper.authenticate(this, authCallback);
        LoginDialogs.hideKeyboard(getActivity());
    }

    private void onPasswordClicked(View v) {
        // Tapping the password text cancels any open biometric prompt so typing can begin.
        biometricHelper.cancelPrompt();
    }

    /**
     * If biometrics is expired, display message
     */
    private void showBiometricExpiryMessage() {
        loginHost.onCredentials(getString(R.string.biometrics_expiry_title), getString(R.string.biometrics_expiry_text));

        LoginDialogs.hideKeyboard(getActivity());
    }

    /**
     * If a new biometric print is scanned, display message
     */
    private void showNewFingerprintMessage() {
        loginHost.onCredentials(getString(R.string.biometrics_new_fingerprint_title), getString(R.string.biometrics_new_fingerprint_text));

        LoginDialogs.hideKeyboard(getActivity());
    }

    /**
     * Makes the biometric icon launch biometric authentication.
     */
    private void setBiometricLoginListener() {
        passwordField.setOnBiometricClickListener(() -> launchBiometricAuth());
    }

    private void showBiometricLogin() {
        passwordField.enableBiometricToggle(true);
        passwordField.showBiometricIcon();
        passwordField.getEditText().setOnClickListener(v -> onPasswordClicked(v));

        // Expired and available shows the expiry message. A valid key, unavailable biometrics or
        // failed key creation sets the login listener. Any other case shows the new-fingerprint
        // message.
        if (biometricHelper.isBiometricExpired() && biometricHelper.isBiometricAvailable(getContext())) {

            passwordField.setOnBiometricClickListener(() -> showBiometricExpiryMessage());
            biometricListenerSet = true;

        } else if (biometricHelper.isBiometricKeyValid() || !biometricHelper.isBiometricAvailable(getContext()) || biometricHelper.hasKeyCreationFailed()) {

            // With a valid key (or a failed key creation) and biometrics available, the prompt is launched at once.
            if (biometricHelper.isBiometricAvailable(getContext())) {
                biometricHelper.authenticate(this, authCallback);
                LoginDialogs.hideKeyboard(getActivity());
            }
            setBiometricLoginListener();
            // Cleared here so that onResume does not reinstall the login listener that is already
            // set.
            biometricListenerSet = false;

        } else {

            passwordField.setOnBiometricClickListener(() -> showNewFingerprintMessage());
            biometricListenerSet = true;
        }

    }

}
