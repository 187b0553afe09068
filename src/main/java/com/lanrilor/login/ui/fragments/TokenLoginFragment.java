/*
 * Logs the user in with an authentication token. The token is submitted as credentials with an
 * empty user name to the login chain started through a LoginSettingsAccessor. On success, the
 * attached activity is notified through onResult. onError clears the field and picks a hint, with
 * invalid-token failures reported against the remaining attempt count. The tokenOnly argument
 * hides the button that leaves this screen through the activity's back handling. The accessor is
 * created in onViewCreated, so submitting and error handling rely on the view having been created
 * first.
 */
package com.lanrilor.login.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lanrilor.core.R;
import com.lanrilor.crypto.keyderivation.SecureBuffers;
import com.lanrilor.login.Credentials;
import com.lanrilor.login.ui.view.ChangePasscodeView;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.SDKStatusCode;
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations.ConsoleConfig;
import com.lanrilor.sdk.context.awsdkcontext.login.LoginSettingsAccessor;
import com.lanrilor.simplifiedenrollment.views.AWEmptyTextWatcher;
import com.lanrilor.simplifiedenrollment.views.AWInputField;
import com.lanrilor.simplifiedenrollment.views.AWNextActionView;
import com.lanrilor.util.ArrayUtils;

public class TokenLoginFragment extends BasePasscodeFragment {

    private AWInputField tokenField;

    private Button userPassButton;

    private final String TAG = TokenLoginFragment.class.getSimpleName();

    /**
     * Cast from the attached activity in onAttach, so an activity of another type fails there with
     * a ClassCastException.
     */
    private ChangePasscodeView tokenHost;

    private static final String TOKEN_ONLY_KEY = "token_only";

    private LoginSettingsAccessor sdkCallbacks;

    private View.OnClickListener nextClickListener = view -> onNextClicked(view);

    private View.OnClickListener backClickListener = view -> onBackClicked(view);

    /**
     * Inputs are locked before the submit so the token can't be edited while the login chain runs.
     */
    private void onNextClicked(View view) {
        disableInputs();
        submitPasscode();
    }

    private void onBackClicked(View view) {
        getActivity().onBackPressed();
    }

    /**
     * The flag goes into the arguments bundle, so onViewCreated can read it back after recreation.
     */
    public static TokenLoginFragment newInstance(boolean tokenOnly) {
        TokenLoginFragment fragment = new TokenLoginFragment();
        Bundle bundle = new Bundle(1);
        bundle.putBoolean(TOKEN_ONLY_KEY, tokenOnly);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void submitPasscode() {
        Editable authToken = tokenField.getEditText().getText();
        char[] token = SecureBuffers.registerEditable(authToken, 101);
        // An empty token is rejected here with a hint, and no login chain is started.
        if (ArrayUtils.isEmptyChars(token)) {
            tokenHost.showHint(getActivity().getString(R.string.awsdk_token_empty));
            return;
        }
        actionView.showProgress(true);
        ConsoleConfig config = new ConsoleConfig(new Credentials("", token), 3);
        sdkCallbacks.startLoginChain(config);
    }

    @Override
    public void onError(LanriLorSDKException exception) {
        super.onError(exception);
        // The base handling always runs first. The field and hints are touched only when
        // isFragmentReady() reports true.
        if (!isFragmentReady()) {
            return;
        }
        // The token is cleared on every error that gets past the readiness check, including the
        // unknown-format case below, which then ends silently without a hint.
        tokenField.getEditText().setText("");
        if (exception.getStatusCode() == SDKStatusCode.SDK_INITIALIZE_FAILED_UNKNOWN_FORMAT) {
            return;
        }
        if (exception.getStatusCode() == SDKStatusCode.SDK_AUTH_ENDPOINT_INVALID_TOKEN) {
            int currentAttempt = sdkCallbacks.getIntegerPair().first;
            int maxAttempt = sdkCallbacks.getIntegerPair().second;
            // With max 5: current 3 leaves 2 and shows the formatted attempts hint, current 4
            // leaves 1 and triggers the last-attempt reminder, and current 5 shows cancel. A max
            // of 0 or less falls through to the generic message.
            if (maxAttempt > 0) {
                if (currentAttempt >= maxAttempt) {
                    // Maximum Attempts for user login reached
                    tokenHost.showCancel();
                } else {
                    int remaining = maxAttempt - currentAttempt;
                    if (remaining == 1) {
                        tokenHost.onLastAttemptReminder();

                    } else {
                        String msg = getString(R.string.awsdk_message_invalid_token_attempt, remaining);
                        tokenHost.showHint(msg);
                    }
                }
                return;
            }
        }
        // Used for every status not handled above, and for an invalid token when no attempt limit
        // is set.
        tokenHost.showHint(getErrorMessage(exception.getStatusCode()));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        tokenHost = (ChangePasscodeView) activity;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        return inflater.inflate(R.layout.awsdk_login_fragment_token_login, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        // Without arguments, the user/password button stays visible.
        boolean tokenOnly = false;
        if (args != null)
            tokenOnly = args.getBoolean(TOKEN_ONLY_KEY);

        actionView = (AWNextActionView) view.findViewById(R.id.awsdk_action_view);
        actionView.setOnClickListener(nextClickListener);
        tokenField = (AWInputField) view.findViewById(R.id.awsdk_first);
        tokenField.setHint(getString(R.string.awsdk_auth_token_ssp));
        tokenField.setContentDescription(getString(R.string.awsdk_auth_token_ssp));
        tokenField.setMaxLength(513);
        tokenField.setInputMode(AWInputField.INPUT_MODE.PASSWORD_TEXT);
        tokenField.addTextChangedListener(new AWEmptyTextWatcher(actionView, tokenField));
        tokenField.setOnEditorActionListener(new AWInputField.NextActionEditorListener(this, actionView));
        androidx.core.view.ViewCompat.setImportantForAutofill(tokenField, View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);

        userPassButton = (Button) view.findViewById(R.id.awsdk_user_pass);
        // Pressing this button hands control to the activity's back handling.
        userPassButton.setOnClickListener(backClickListener);
        // Created here rather than in onAttach, so submitPasscode and onError can only use it
        // after the view exists.
        sdkCallbacks = new LoginSettingsAccessor(this);
        if (tokenOnly) {
            userPassButton.setVisibility(View.GONE);
        }
        tokenField.requestFocus();
    }

    /**
     * Both status and payload are ignored, so any result delivered here counts as a successful
     * login.
     */
    @Override
    public void onResult(int status, Object payload) {
        tokenHost.onAuthenticationSuccess();
    }

    /**
     * Focus is moved off the token field to its parent before the field is disabled.
     */
    @Override
    protected void disableInputs() {
        actionView.requestFocus();
        ((View) tokenField.getParent()).requestFocus();
        tokenField.setEnabled(false);
        userPassButton.setEnabled(false);
    }

    @Override
    protected void enableInputs() {
        tokenField.setEnabled(true);
        userPassButton.setEnabled(true);
        tokenField.getEditText().requestFocus();
    }
}
