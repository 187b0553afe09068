/*
 * Screen that collects the user's passcode, hands it to the host activity for verification, and
 * manages a biometric shortcut on the same input field. The host must implement PasscodeHost,
 * LoginScreen and AuthResultCallback, or onAttach throws. newInstance sets the mode flags, and
 * onAttach binds the host. onViewCreated builds the views only while the SDK is active, then sets
 * up the biometric toggle unless the screen is changing the passcode. onResume re-checks the
 * biometric key state and swaps the toggle's click handler. Biometric results come back through
 * onBiometricResult, which shows or hides a progress bar and locks or unlocks the inputs.
 */
package com.lanrilor.login.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatButton;

import com.lanrilor.core.R;
import com.lanrilor.crypto.keyderivation.SecureBuffers;
import com.lanrilor.login.LoginDialogs;
import com.lanrilor.login.biometric.AuthResultCallback;
import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinComponent;
import com.lanrilor.login.ui.view.LoginScreen;
import com.lanrilor.simplifiedenrollment.views.AWEmptyTextWatcher;
import com.lanrilor.simplifiedenrollment.views.AWInputField;

/**
 * Fragment used to enter the user passcode.
 */
public class EnterPasscodeFragment extends BasePasscodeFragment implements View.OnClickListener,
        AWInputField.NextActionListener {

    private static final String TAG = "SDKEnterPasscodeFragment";

    private AWInputField passcodeField;
    private AppCompatButton forgotPasscodeButton;
    /**
     * The host activity, set in onAttach; it verifies passcodes, supplies the policy mode and
     * error messages, and shows credential prompts.
     */
    private LoginScreen flowListener;
    private boolean changePasscodeMode;
    /**
     * The host seen as an AuthResultCallback; onDetach nulls it, after which onBiometricResult
     * decides from the success flag alone.
     */
    private AuthResultCallback passcodeCallback;
    private boolean showFooter;

    // region Biometric

    private ProgressBar biometricProgress;
    /*
     * Indicates if the onBiometricClickHandler has already been set.
     * Used to prevent overriding the appropriate handler in onResume.
     */
    private boolean biometricHandlerSet;
    /**
     * Progress changes from biometric results are posted here so they run on the main looper
     * whichever thread delivers the result.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private TextWatcher emptyTextWatcher;
    /**
     * Copied from newInstance's passcodeMode and passed to shouldShowBiometric.
     */
    private int biometricMode;

    // endregion


    private void setupViews(View view) {
        // Needs flowListener, so it must run after onAttach.
        passcodeField = view.findViewById(R.id.awsdk_first);
        passcodeField.requestFocus();

        if (!changePasscodeMode) {
            passcodeField.setHint(getString(R.string.awsdk_enter_passcode));
            passcodeField.setContentDescription(getString(R.string.awsdk_passcode_for_accessibility));
        } else {
            passcodeField.setHint(getString(R.string.awsdk_enter_current_passcode));
            passcodeField.setContentDescription(getString(R.string.awsdk_current_passcode_for_accessibility));
        }

        // Applied to the passcode field before the action view is wired.
        androidx.core.view.ViewCompat.setImportantForAutofill(passcodeField, View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        actionView = view.findViewById(R.id.awsdk_action_view);
        actionView.setOnClickListener(this);
        emptyTextWatcher = new AWEmptyTextWatcher(actionView, passcodeField);
        passcodeField.addTextChangedListener(emptyTextWatcher);
        forgotPasscodeButton = view.findViewById(R.id.awsdk_forgot_passcode_link);
        passcodeField.setMaxLength(513);
        biometricProgress = view.findViewById(R.id.biometric_progress);

        // 1 selects a numeric password keyboard and 2 an alphanumeric one; any other value leaves
        // the field's default input mode.
        int policyMode = flowListener.getPolicyMode();
        if (policyMode == 1) {
            passcodeField.setInputMode(AWInputField.INPUT_MODE.PASSWORD_NUMERIC);
        } else if (policyMode == 2) {
            passcodeField.setInputMode(AWInputField.INPUT_MODE.PASSWORD_ALPHA_NUMERIC);
        }

        passcodeField.setOnEditorActionListener(new AWInputField.NextActionEditorListener(this, actionView));

        // The link is clickable only when the application context is a UnifiedPinComponent whose
        // key storage holds a non-empty salt string; otherwise it becomes INVISIBLE, which keeps
        // its layout space.
        if (isBiometricAvailable()) {
            forgotPasscodeButton.setOnClickListener(this);
        } else {
            forgotPasscodeButton.setVisibility(View.INVISIBLE);
        }
    }

    // region Biometric

    private void showNewFingerprintMessage() {
        // Shown from onResume when the biometric key no longer matches enrolled fingerprints.
        flowListener.onCredentials(
                getString(R.string.biometrics_new_fingerprint_title),
                getString(R.string.biometrics_new_fingerprint_text_passcode));
        LoginDialogs.hideKeyboard(getActivity());
    }

    private void showBiometricExpiredMessage() {
        flowListener.onCredentials(
                getString(R.string.biometrics_expiry_title),
                getString(R.string.biometrics_expiry_text_passcode));
        LoginDialogs.hideKeyboard(getActivity());
    }

    private void showBiometricProgress() {
        // disableInputs also removes the biometric click listener, so a second authentication
        // cannot start while the spinner is visible.
        disableInputs();
        biometricProgress.setVisibility(View.VISIBLE);
    }

    private void hideBiometricProgress() {
        LoginDialogs.keepSoftInputVisible(getActivity());
        // Restores the authenticate handler that disableInputs removed; enableInputs does not put
        // it back.
        setupBiometricClick();
        biometricProgress.setVisibility(View.INVISIBLE);
        enableInputs();
    }

    private void authenticateWithBiometric() {
        biometricHelper.authenticate(this, authCallback);
        LoginDialogs.hideKeyboard(getActivity());
    }

    private void onPasscodeFieldClick(View view) {
        // Tapping the field resets the biometric key through the helper.
        biometricHelper.resetBiometricKey();
    }

    private void promptNewFingerprint() {
        // Same prompt as showNewFingerprintMessage, installed by setupBiometricToggle instead of
        // onResume.
        flowListener.onCredentials(
                getString(R.string.biometrics_new_fingerprint_title),
                getString(R.string.biometrics_new_fingerprint_text_passcode)
        );
        LoginDialogs.hideKeyboard(getActivity());
    }

    private void promptBiometricExpired() {
        flowListener.onCredentials(
                getString(R.string.biometrics_expiry_title),
                getString(R.string.biometrics_expiry_text_passcode)
        );
        LoginDialogs.hideKeyboard(getActivity());
    }

    private void onFocusChanged(View v, boolean hasFocus) {
        if (hasFocus) {
            biometricHelper.resetBiometricKey();
        }
    }

    public static EnterPasscodeFragment newInstance(boolean changePasscodeMode, boolean showFooter, int passcodeMode) {
        // The flags are set on the instance, not in an arguments Bundle; onCreate retains the
        // instance across configuration changes, so they keep their values.
        EnterPasscodeFragment enterPasscodeFragment = new EnterPasscodeFragment();
        enterPasscodeFragment.showFooter = showFooter;
        enterPasscodeFragment.changePasscodeMode = changePasscodeMode;
        enterPasscodeFragment.biometricMode = passcodeMode;
        return enterPasscodeFragment;
    }

    private void setupBiometricClick() {
        passcodeField.setOnBiometricClickListener(() -> authenticateWithBiometric());
    }

    // endregion

    private boolean isBiometricAvailable() {
        Context applicationContext = getActivity().getApplicationContext();
        return applicationContext instanceof UnifiedPinComponent && !TextUtils.isEmpty(((UnifiedPinComponent) applicationContext).getKeyManager().getStorage()
                .getSaltString());
    }

    /**
     * Set the state of the biometric toggle and its click handler.
     */
    private void setupBiometricToggle() {
        // The toggle shows the prompt for new fingerprints when the key is invalid, the device has
        // fingerprints enrolled and key creation did not fail. With a valid, unexpired key and
        // enrolled fingerprints, authentication starts at once with the keyboard hidden. When
        // nothing is enrolled, the click handler is set but no authentication starts. An expired
        // key with enrolled fingerprints shows the expiry prompt instead. biometricHandlerSet
        // records whether a prompt replaced the authenticate handler.
        if (shouldShowBiometric(biometricMode)) {
            passcodeField.enableBiometricToggle(true);
            passcodeField.showBiometricIcon();

            passcodeField.getEditText().setOnClickListener(view -> onPasscodeFieldClick(view));

            if (biometricHelper.isBiometricKeyValid() || !biometricHelper.isBiometricEnrolled(getContext()) || biometricHelper.hasKeyCreationFailed()) {
                if (biometricHelper.isBiometricExpired() && biometricHelper.isBiometricEnrolled(getContext())) {
                    passcodeField.setOnBiometricClickListener(() -> promptBiometricExpired());
                    biometricHandlerSet = true;
                } else {
                    setupBiometricClick();
                    if (biometricHelper.isBiometricEnrolled(getContext())) {
                        // Clear focus to prevent showing the keyboard on screen load.
                        passcodeField.getEditText().clearFocus();
                        biometricHelper.authenticate(this, authCallback);
                        LoginDialogs.hideKeyboard(getActivity());
                    }
                    passcodeField.getEditText().setOnFocusChangeListener((v, hasFocus) -> onFocusChanged(v, hasFocus));
                    biometricHandlerSet = false;
                }
            } else {
                passcodeField.setOnBiometricClickListener(() -> promptNewFingerprint());
                biometricHandlerSet = true;
            }

        } else {
            passcodeField.enableBiometricToggle(false);
            passcodeField.hideBiometricIcon();
        }
    }

    @Override
    protected void onBiometricResult(boolean successOrFailure, int errorCode) {
        // With a host callback, a success that the callback accepts leaves the spinner showing and
        // the inputs locked. A success that the callback rejects posts both show and hide. Without
        // a callback, only a failure hides the spinner.
        if (successOrFailure) {
            // Start showing the progress bar on Biometric success.
            mainHandler.post(() -> showBiometricProgress());
        }
        // We want the progress bar to be hidden only if AuthResultCallback returns false or
        // there are no listeners attached to AuthResultCallback.

        if (passcodeCallback != null ?
                !passcodeCallback.onAuthResult(successOrFailure) :
                !successOrFailure) {
            mainHandler.post(() -> hideBiometricProgress());
        }
    }

    @Override
    protected void submitPasscode() {
        Editable passcodeEditable = passcodeField.getText();
        Integer registrationId = 101;
        // The same registration id links the Editable and the char array passed to verifyPasscode.
        char[] passcodeChars = SecureBuffers.registerEditable(passcodeEditable, registrationId);

        int passcodeType = flowListener.verifyPasscode(SecureBuffers.registerChars(passcodeChars, registrationId));
        // Any result other than 10 is handled as a failed attempt.
        if (passcodeType != 10) {
            String message = flowListener.getMessage(passcodeType);
            if (!TextUtils.isEmpty(message)) {
                showError(message);
            }
            // Calling onError here does not actually imply that we received an error or a failure, it is just a way
            // to ensure the state of the fragment is as it should be upon failure.
            onError(null);
        }
    }

    public void showError(String message) {
        // Clearing the text makes the message visible as the field's hint, and the action spinner
        // stops.
        passcodeField.getEditText().setText("");
        actionView.showProgress(false);
        passcodeField.setHint(message);
    }

    public void showProgress() {
        actionView.showProgress(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // All three interfaces are required, because flowListener, passcodeCallback and
        // onViewCreated's PasscodeHost cast each rely on one.
        if ((!(activity instanceof PasscodeHost)) || (!(activity instanceof LoginScreen)) || (!(activity instanceof AuthResultCallback))) {
            throw new IllegalArgumentException();
        }

        flowListener = (LoginScreen) activity;
        passcodeCallback = (AuthResultCallback) activity;

    }

    @Override
    public void onClick(View v) {
        // Any other view using this listener, such as the action view, submits the passcode.
        if (v.getId() == R.id.awsdk_forgot_passcode_link) {
            flowListener.resetPasscode();
        } else {
            submitPasscode();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this instance, with its flags and views state, across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.awsdk_login_fragment_enter_passcode, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only the callback is cleared; flowListener keeps pointing at the old activity.
        passcodeCallback = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-checked on every resume because enrollment or key state may have changed while away;
        // it runs only when the field exists, the toggle is on and fingerprints are enrolled.
        if (passcodeField != null && passcodeField.isToggleBiometricEnabled() && biometricHelper.isBiometricEnrolled(getContext())) {

            if (biometricHelper.isBiometricKeyValid() || biometricHelper.hasKeyCreationFailed()) {
                if (biometricHelper.isBiometricExpired()) {
                    passcodeField.setOnBiometricClickListener(() -> showBiometricExpiredMessage());
                    biometricHandlerSet = true;
                    passcodeField.invalidate();
                } else {
                    // The authenticate handler is reinstalled only if a prompt handler replaced it
                    // earlier, and invalidate redraws the field.
                    if (biometricHandlerSet) {
                        setupBiometricClick();
                        passcodeField.invalidate();
                        biometricHandlerSet = false;
                    }
                }
            } else {
                // Reached when the key is invalid and key creation did not fail.
                passcodeField.setOnBiometricClickListener(() -> showNewFingerprintMessage());
                biometricHandlerSet = true;
                passcodeField.invalidate();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast holds because onAttach rejected any host that is not a PasscodeHost.
        PasscodeHost activity = (PasscodeHost) getActivity();
        // Views are set up only while the SDK is active; otherwise passcodeField stays null, and
        // the input methods then dereference null.
        if (activity.isSdkActive()) {
            setupViews(view);
            if (!changePasscodeMode) {
                // In change-passcode mode no biometric toggle is configured.
                setupBiometricToggle();
            }
        }
        if (!showFooter) {
            // Hidden with GONE, so it takes no layout space.
            View footer = view.findViewById(R.id.shared_passcode_footer);
            footer.setVisibility(View.GONE);
        }
    }

    @Override
    protected void disableInputs() {
        passcodeField.getEditText().setEnabled(false);
        forgotPasscodeButton.setEnabled(false);
        // The listener is removed with the inputs disabled; hideBiometricProgress restores it
        // before calling enableInputs.
        passcodeField.setOnBiometricClickListener(null);
    }

    @Override
    protected void enableInputs() {
        passcodeField.getEditText().setEnabled(true);
        forgotPasscodeButton.setEnabled(true);
        // Focus returns to the field so the user can type straight after a failed biometric
        // attempt.
        passcodeField.getEditText().requestFocus();
    }
}
