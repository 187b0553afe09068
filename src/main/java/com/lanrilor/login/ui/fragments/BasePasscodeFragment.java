/*
 * Shared base for passcode entry screens: it supplies a BiometricPrompt callback, a mapping from
 * SDK status codes to messages, and the next-action flow. The callback built in the constructor
 * turns prompt outcomes into onBiometricResult calls, which subclasses override. A next action
 * from the keyboard disables inputs and hands over to the subclass's submitPasscode. onError
 * undoes that state by stopping progress and re-enabling inputs. Subclasses must implement
 * submitPasscode, disableInputs and enableInputs, and they pass authCallback to the biometric
 * helper when starting a prompt.
 */
package com.lanrilor.login.ui.fragments;

import android.content.Context;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;

import com.lanrilor.core.R;
import com.lanrilor.login.LoginDialogs;
import com.lanrilor.login.biometric.BiometricUtility;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.SDKStatusCode;
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations;
import com.lanrilor.sdk.shareddevice.ClearReasonCode;
import com.lanrilor.simplifiedenrollment.views.AWInputField;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.TokenUtil;
import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinComponent;

import org.koin.java.KoinJavaComponent;

public abstract class BasePasscodeFragment extends BrandedFragment implements AWInputField.NextActionListener, SdkContextOperations.ResultCallback {

    /**
     * Resolved from Koin when the fragment is constructed, so a BiometricUtility binding must
     * already be registered.
     */
    protected BiometricUtility biometricHelper = KoinJavaComponent.get(BiometricUtility.class);
    private final int passcodeMode = 2;
    /**
     * Built once in the constructor. Subclasses hand it to biometricHelper.authenticate so prompt
     * results reach onBiometricResult.
     */
    protected BiometricPrompt.AuthenticationCallback authCallback;

    public BasePasscodeFragment() {
        authCallback = new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                // Error code 11 (no biometrics enrolled) asks the user to enroll and does not report a result, so the
                // screen stays waiting.
                if (errorCode == 11) {
                    biometricHelper.promptBiometricEnrollment(getContext());
                } else {
                    // Any other error is reported as a failure carrying its code, while success
                    // below always reports code 0.
                    onBiometricResult(false, errorCode);
                }
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                onBiometricResult(true, 0);
            }
        };
    }

    @Override
    public void onError(LanriLorSDKException exception) {
        // A detached fragment has no activity or live views, so there is nothing to reset.
        if (!isFragmentReady()) {
            return;
        }
        actionView.showProgress(false);
        // The clear-data dialog needs a visible fragment and a non-null exception with this one
        // status. A subclass calling onError(null) therefore only stops progress and re-enables
        // inputs.
        if (isVisible() && exception != null && (exception.getStatusCode() == SDKStatusCode.SDK_INITIALIZE_FAILED_UNKNOWN_FORMAT)) {
            LoginDialogs.showClearDataDialog(ClearReasonCode.APP_INITIALIZATION_FAILED, getActivity());
        }
        // Inputs are re-enabled after every error that passes the readiness check, undoing
        // disableInputs from onNextAction.
        enableInputs();
    }

    @Override
    public void onResult(int requestId, Object data) {
        // No-op
    }

    @Override
    public void onNextAction(TextView nextView) {
        if (!isFragmentReady()) {
            return;
        }
        // Inputs are locked before submitting so that a second next action cannot resubmit while
        // the first is in progress.
        disableInputs();
        submitPasscode();
    }

    protected boolean isFragmentReady() {
        return getActivity() != null && isAdded();
    }

    protected String getErrorMessage(SDKStatusCode statusCode) {
        // Any status not listed in the switch falls through to the unknown-error text.
        int message = R.string.awsdk_unknown_error;

        switch (statusCode) {
            case SDK_CONTEXT_NO_NETWORK:
                message = R.string.awsdk_no_internet_connection_message;
                break;
            case SDK_SERVER_COMMUNICATION_FAILED:
                message = R.string.awsdk_message_invalid_network_communication;
                break;
            case SDK_AUTH_ENDPOINT_INVALID_CREDS:
                message = R.string.awsdk_invalid_creds;
                break;
            case SDK_AUTH_ENDPOINT_ACCOUNT_LOCKED:
                message = R.string.awsdk_account_locked;
                break;
            case SDK_AUTH_ENDPOINT_INACTIVE_ACCOUNT:
                message = R.string.awsdk_inactive_account;
                break;
            case SDK_AUTH_ENDPOINT_DEVICE_NOT_MDM_ENROLLED:
                message = R.string.awsdk_not_mdm_enrolled;
                break;
            case SDK_AUTH_ENDPOINT_INVALID_TOKEN:
                message = R.string.awsdk_invalid_token;
                break;
            case SDK_AUTH_ENDPOINT_DEVICE_NOT_FOUND:
                message = R.string.awsdk_device_not_found;
                break;
            case SDK_AUTH_ENDPOINT_CONFIGURATION_ERROR:
                message = R.string.awsdk_configuration_error;
                break;
            case SDK_CERT_PINNING_FAILED:
                message = R.string.awsdk_cert_pinning_failed;
                break;
            case SDK_UDID_UPGRADE_ERROR:
                message = R.string.awsdk_udid_upgrade_error;
                break;
            default:
                break;
        }

        // Resolved through the fragment, so this needs the fragment to be attached.
        return getString(message);
    }

    /**
     * Do the actual call to submit the user inputs into the core component.
     */
    protected abstract void submitPasscode();

    /**
     * All four checks must pass: biometrics enabled in the token store, the intent not from
     * another app, the given mode equal to 2, and biometric hardware available. The application
     * context must implement UnifiedPinComponent, because the cast is unchecked.
     */
    protected boolean shouldShowBiometric(int passcodeMode) {
        Context applicationContext = getContext().getApplicationContext();
        return ((UnifiedPinComponent) (applicationContext)).getTokenStore().isBiometricEnabled() &&
                !TokenUtil.isFromOtherApp(getActivity().getIntent()) &&
                passcodeMode == 2 &&
                biometricHelper.isBiometricAvailable(applicationContext);
    }

    /**
     * Disable user inputs on the views.
     */
    protected abstract void disableInputs();

    /**
     * Enable user inputs on the views.
     */
    protected abstract void enableInputs();

    /**
     * Default does nothing, so subclasses that ignore biometrics need not override it.
     */
    protected void onBiometricResult(boolean successOrFailure, int errorCode) {
    }
}
