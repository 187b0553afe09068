/*
 * Runs first-time setup from an email address: the next button appears only once the text matches
 * an email pattern, and submitting calls ConfigUpdateChain.fetchConfig with this activity as the
 * callback. A successful lookup returns the server URL and group id to the caller with RESULT_OK.
 * A no-network error shows a dialog. Any other error opens the manual server URL screen with
 * request code 5, and an OK result from that screen is passed straight back to the caller. Inputs
 * stay disabled while a lookup is in progress.
 */
package com.lanrilor.login.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.util.Pair;

import com.lanrilor.core.R;
import com.lanrilor.login.LoginDialogs;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations;
import com.lanrilor.sdk.context.awsdkcontext.login.ConfigUpdateChain;
import com.lanrilor.simplifiedenrollment.views.AWEmptyTextWatcher;
import com.lanrilor.simplifiedenrollment.views.AWInputField;
import com.lanrilor.simplifiedenrollment.views.AWNextActionView;
import com.lanrilor.ui.activity.OpenSourceLicenseActivity;

/**
 * First time setup activity for the email based register scheme.
 * The server configuration is looked up from the entered email address;
 * if that fails the user is asked for a manual setup.
 *
 * @see SDKServerURLActivity
 */

public class SDKEmailValidationActivity extends SDKLoginBaseActivity implements View.OnClickListener, SdkContextOperations.ResultCallback, AWInputField.NextActionListener {
    private static final String TAG = "SDKEmailValidationActivity";
    private ConfigUpdateChain emailPresenter;
    private AWInputField emailField;
    private Button manualSetupButton;
    private TextView touView;
    /**
     * The default address is replaced in initViews only when the application supplies a non-empty
     * privacy policy URL.
     */
    private String privacyUrl = "https://www.privacy-portal.example/help/privacy.html";

    private void disableInput() {
        this.emailField.setEnabled(false);
        this.manualSetupButton.setEnabled(false);
        // Focus moves to the next action view so that the disabled field does not keep it.
        this.nextActionView.requestFocus();
    }

    private void enableInput() {
        this.emailField.setEnabled(true);
        this.emailField.requestFocus();
        this.manualSetupButton.setEnabled(true);
    }

    private void stopProgress() {
        this.nextActionView.showProgress(false);
        this.enableInput();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.awsdk_activity_email_validation);
        initViews();
    }

    private void initViews() {
        manualSetupButton = (Button) findViewById(R.id.awsdk_manual_setup);
        manualSetupButton.setOnClickListener(this);
        emailField = findViewById(R.id.awsdk_first);
        final String editText = getString(R.string.awsdk_email_detail);
        emailField.setHint(editText);
        emailField.setContentDescription(editText);
        splashImage = (ImageView) findViewById(R.id.awsdk_splash_img);
        nextActionView = (AWNextActionView) findViewById(R.id.awsdk_action_view);
        nextActionView.setOnClickListener(this);
        touView = (TextView) findViewById(R.id.awsdk_tou);
        // The keyboard stays hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        touView.setOnClickListener(this);
        // Applies only when the application implements BlockUiProvider; otherwise the default
        // address stays.
        if (getApplicationContext() instanceof SdkContextOperations.BlockUiProvider &&
                !TextUtils.isEmpty(((SdkContextOperations.BlockUiProvider) getApplicationContext()).getPrivacyPolicyUrl())) {
            privacyUrl = ((SdkContextOperations.BlockUiProvider) getApplicationContext()).getPrivacyPolicyUrl();
        }
        emailField.setOnEditorActionListener(new AWInputField.NextActionEditorListener(this, nextActionView));
        emailField.addTextChangedListener(new AWEmptyTextWatcher(nextActionView, emailField) {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (Patterns.EMAIL_ADDRESS.matcher(charSequence).matches()) {
                    ScrollView scrollView = (ScrollView) findViewById(R.id.awsdk_inner_container);
                    scrollView.scrollTo(0, scrollView.getBottom());
                    emailField.getEditText().requestFocus();
                    nextActionView.setVisibility(View.VISIBLE);
                } else {
                    nextActionView.setVisibility(View.INVISIBLE);
                }
            }
        });
        // This activity is passed as the ResultCallback, so the lookup result arrives in onResult
        // or onError.
        emailPresenter = new ConfigUpdateChain(this);
        emailField.getEditText().clearFocus();
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(false);
    }

    private void openServerUrlScreen() {
        Intent serverUrlIntent = new Intent(this, SDKServerURLActivity.class);
        // Request code 5 is the one onActivityResult forwards.
        this.startActivityForResult(serverUrlIntent, 5);
    }

    private void startProgress() {
        this.nextActionView.showProgress(true);
        this.disableInput();
    }

    private void openTermsOfUse() {
        // When the application is not a BlockUiProvider, tapping the terms view does nothing.
        if (getApplicationContext() instanceof SdkContextOperations.BlockUiProvider) {
            Intent intent = new Intent(this, OpenSourceLicenseActivity.class);
            intent.putExtra(OpenSourceLicenseActivity.EXTRA_ACTIVITY_TITLE_NAME, R.string.awsdk_eula_tittle);
            intent.putExtra(OpenSourceLicenseActivity.EXTRA_IS_SIMPLIFIED_ENROLLMENT, true);
            intent.putExtra(OpenSourceLicenseActivity.EXTRA_OPEN_SOURCE_URL, privacyUrl);
            startActivity(intent);
        }
    }

    @Override
    public void onError(LanriLorSDKException exception) {
        // Inputs are re-enabled before either branch, so the user can retry or edit.
        this.stopProgress();
        int errorMsgID;
        // Only a no-network status keeps the user on this screen with a dialog; every other status
        // opens manual setup.
        switch (exception.getStatusCode()) {
            case SDK_CONTEXT_NO_NETWORK:
                errorMsgID = R.string.awsdk_no_internet_connection_message;
                this.showError(this.getString(errorMsgID));
                return;
            default:
                this.openServerUrlScreen();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled manual setup leaves this screen open.
        if (requestCode == 5 && resultCode == RESULT_OK) {
            // Passes the manual screen's result intent unchanged to this activity's caller.
            setResult(resultCode, data);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.awsdk_manual_setup) {
            this.openServerUrlScreen();
        } else if (v.getId() == R.id.awsdk_tou) {
            this.openTermsOfUse();
        } else {
            String mail = this.emailField.getEditText().getText().toString();
            this.submitEmail(mail);
        }
    }

    private void submitEmail(String mail) {
        // Empty text shows an error and starts no lookup, so inputs stay enabled.
        if (TextUtils.isEmpty(mail)) {
            this.showError(getString(R.string.awsdk_empty_email));
        } else {
            this.startProgress();
            this.emailPresenter.fetchConfig(mail);
        }
    }

    @Override
    public void onResult(int resultCode, Object data) {
        Intent editService = new Intent();
        // The data is cast to a Pair of the server URL first and the group id second; both are
        // returned as extras.
        Pair result = (Pair) data;
        editService.putExtra("server_url", (String) result.first);
        editService.putExtra("group_id", (String) result.second);
        this.setResult(RESULT_OK, editService);
        finish();
    }

    private void showError(String errorMsg) {
        // While paused, the error is dropped without showing a dialog.
        if (isResumed) {
            LoginDialogs.showErrorInfoDialog(getString(R.string.awsdk_login_error), errorMsg, this);
        }
    }

    @Override
    public void onNextAction(TextView nextActionButton) {
        // The keyboard's next action takes the same submit path as tapping the button.
        String mail = this.emailField.getEditText().getText().toString();
        this.submitEmail(mail);

    }
}
