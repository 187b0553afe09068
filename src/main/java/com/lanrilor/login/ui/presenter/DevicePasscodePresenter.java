package com.lanrilor.login.ui.presenter;

import android.content.Context;

import com.lanrilor.core.R;
import com.lanrilor.login.ui.passcode.AuthSessionAdapter;
import com.lanrilor.login.ui.view.LoginScreen;
import com.lanrilor.sdk.context.awsdkcontext.PasscodeContext;
import com.lanrilor.sdk.context.awsdkcontext.SDKPasscodeHelper;
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations;
import com.lanrilor.util.DeviceUtil;

/**
 * Bridges the login screen to SDKPasscodeHelper through an AuthSessionAdapter on the application
 * context.
 */
public class DevicePasscodePresenter extends SDKAuthBasePresenter
{
    private SDKPasscodeHelper sdkEngine;
    private PasscodeContext authAdapter;
    private LoginScreen view;
    private boolean isTablet = true;

    public DevicePasscodePresenter(final Context context)
    {
        super(context.getApplicationContext());
        authAdapter = new AuthSessionAdapter(context.getApplicationContext());
        sdkEngine = new SDKPasscodeHelper(authAdapter);
        // The passed context must itself be a LoginScreen or this cast throws.
        view = (LoginScreen) context;
        String deviceType = DeviceUtil.getDeviceType(context).toString();
        // Only an exact phone device type clears the tablet flag; any other type keeps tablet
        // wording.
        if(deviceType.equalsIgnoreCase(DeviceUtil.DeviceType.PHONE.toString())){
            isTablet = false;
        }
    }

    /**
     * Change the Passcode of an existing user
     *
     * @param currentPasscode  Old passcode
     * @param newPasscode      New passcode
     * @param confirmPasscode  Confirmation for new passcode
     * @param callback         Receives the results of the command
     * @return result code
     */
    public int changePasscode(final char[] currentPasscode, final char[] newPasscode,
                              final char[] confirmPasscode, final SdkContextOperations.ResultCallback callback, final int historicReserved, final Context appContext, boolean isStandAlone)
    {
        return sdkEngine.authenticate(currentPasscode, newPasscode, confirmPasscode, callback, historicReserved, appContext, isStandAlone);
    }

    /**
     * Call the check passcode method in the underlying SDK engine
     *
     * @param passcode Passcode entered by the user
     * @return result code
     */

    public int checkPasscode(final char[] passcode, final Context appContext)
    {
        return sdkEngine.checkPasscodeCompliance(passcode, appContext);
    }

    public String getPasscodeHint(final Context appContext)
    {
        return sdkEngine.buildPasscodeRequirements(appContext);
    }

    public int getState()
    {
        return sdkEngine.getFailedAttempts();
    }

    public int getRetryCount()
    {
        return sdkEngine.getAuthenticationType();
    }

    /**
     * Returns the message string for the given error code
     *
     * @param stepTypeErrorFlag Current step type on which we have the error
     * @return message for the particular step type error flag
     */

    public String getErrorMessage(int stepTypeErrorFlag, final Context context)
    {
        String message;
        int messageIdentifier;

        // Maps numeric step error flags to localized messages; unknown flags yield null, so
        // callers must handle a null message.
        switch (stepTypeErrorFlag)
        {
            case 0:
                messageIdentifier = R.string.awsdk_passcode_empty;
                message = context.getString(messageIdentifier);
                break;
            case 1:
                messageIdentifier = R.string.awsdk_passcode_no_match;
                message = context.getString(messageIdentifier);
                break;
            case 2:
                // The minimum length is read from the cached policy, so the message matches what
                // the adapter enforces.
                int minimumLength = authAdapter.getPasscodePolicy().getMinPasscodeLength();
                message = context.getString(R.string.awsdk_passcode_error_minimum_length, minimumLength);
                break;
            case 3:
                // Tablets get their own simple-passcode wording.
                messageIdentifier = isTablet ? R.string.awsdk_passcode_error_simple_tablet : R.string.awsdk_passcode_error_simple;
                message = context.getString(messageIdentifier);
                break;
            case 7:
                messageIdentifier = R.string.awsdk_passcode_error_present_in_history;
                message = context.getString(messageIdentifier);
                break;
            // Both flags report the remaining tries and return directly. For example a limit of 5
            // with 2 attempts used gives 3; if attempts exceed the limit the count goes negative.
            case 4:
            case 6:
                int attempt = authAdapter.getAttempts();
                int attemptsLeft = authAdapter.getAttemptLimitValue() - attempt;
                // The count is passed twice: once to pick the plural form and once as the format
                // argument.
                return context.getResources().getQuantityString(R.plurals.awsdk_invalid_passcode_attempt_left, attemptsLeft, attemptsLeft);
            case 8:
                messageIdentifier = R.string.awsdk_passcode_error_alphanumeric;
                message = context.getString(messageIdentifier);
                break;
            case 9:
                int minComplexChars = authAdapter.getPasscodePolicy().getMinComplexChars();
                message = context.getString(R.string.awsdk_passcode_error_complex_chars, minComplexChars);
                break;
            case 12:
                // 512 is the maximum allowed passcode length
                message = String.format(context.getString(R.string.awsdk_passcode_max_allowed_length_exceeded), 512);
                break;
            case 11:
                messageIdentifier = R.string.awsdk_message_settings_fetch_failed_no_network;
                message = context.getString(messageIdentifier);
                break;
            // Unmapped flags such as 5 and 10 fall through to here.
            default:
                message = null;
        }
        return message;
    }

    public int getPolicyMode()
    {
        return sdkEngine.getAttemptLimit();
    }

    public boolean isEnforced()
    {
        return authAdapter.isPasscodeEnabled();
    }

    public boolean hasPasscode()
    {
        return sdkEngine.isPasscodeRequired();
    }

    public void resetState()
    {
        sdkEngine.onReset();
    }

    public void setLoggedIn(final boolean isLoggedIn)
    {
        sdkEngine.setUnlocked(isLoggedIn);
    }

    /**
     * Saves a new passcode together with its confirmation
     *
     * @param passcode         Passcode entered by the user to be saved
     * @param confirmPasscode  Confirmation entered by the user
     * @param callback         Receives the results of the command
     * @return result code
     */
    public int savePasscode(final char[] passcode, final char[] confirmPasscode, final SdkContextOperations.ResultCallback callback, int historicReserved, final Context appContext)
    {
        return sdkEngine.validateNewPasscode(passcode, confirmPasscode, callback, historicReserved, appContext);
    }

    /**
     * Authenticate the passcode entered by the user
     *
     * @param passcode        Passcode entered by the user on the screen
     * @param callback        Receives the results of the command
     * @return result code
     */
    public int authenticate(final char[] passcode, final SdkContextOperations.ResultCallback callback, int historicReserved, final Context appContext, boolean checkPasscodeHistory)
    {
        return sdkEngine.verifyExistingPasscode(passcode, callback, historicReserved, appContext, checkPasscodeHistory);
    }

    public int handleFailedAttempt()
    {
        return sdkEngine.handleFailedAttempt();
    }

    public void clearState()
    {
        sdkEngine.onUnlockSuccess();
    }
}
