/*
 * Obtains a one-time password for SMS device provisioning, either from the launching intent or
 * from the user. If the intent already holds a non-empty OTP, onCreate hands it back at once
 * through returnResult without showing a screen. Otherwise the entry field's Next action passes
 * the text through CryptoEngine.signPayload and either returns it as an activity result, when a
 * job ID was given, or sets it on the host WorkflowState and calls notifyInputReady. A static
 * attempt counter compared with the MaximumNumberOfAttempts extra limits retries and ends the
 * activity with an error result when they run out.
 */
package com.mideria.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.mideria.util.CryptoEngine;
import com.mideria.util.DecryptingInputStream;
import com.mideria.util.EncryptingOutputStream;
import com.mideria.i18n.TranslateHelper;
import com.mideria.mcm.BaseActivity;
import com.mideria.mcm.IntentExtras;
import com.mideria.mcm.WorkflowState;
import com.mideria.mcm_framework.R;

public class ProvisionDeviceOTPActivity extends BaseActivity implements OnClickListener {
    private String otpValue;
    private String deviceCode;
    private boolean otpSubmitted;
    private EditText otpField;
    /**
     * Parsed from the job extra string; 0 when absent, which selects submitOtp over returnResult.
     */
    private int collectionId;
    private String userLogon;
    /**
     * Static so it carries across separate launches of this activity; reset to 0 whenever a launch
     * brings no attempt limit.
     */
    private static int attemptCount;


    /**
     * Packs the provisioning start state, job ID, user logon, device code and OTP into a RESULT_OK
     * intent, calls EncryptingOutputStream.write with key "job" and 0, then finishes.
     */
    private void returnResult()
    {
        DecryptingInputStream.log("Collecting now", collectionId);

        Intent i = new Intent();
        i.putExtra("com.mideria.mcm.start_state",
                IntentExtras.FlowCode.START_SMS_DEVICE_PROVISION.ordinal())
                .putExtra("startUpMode","provisionDevice")
                .putExtra(IntentExtras.job, Integer.toString(collectionId))
                .putExtra(IntentExtras.guid, userLogon)
                .putExtra(IntentExtras.url, deviceCode)
                .putExtra(IntentExtras.otp, otpValue);
        setResult(Activity.RESULT_OK, i);

        EncryptingOutputStream.write(getApplicationContext(), "job", 0);

        finish();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        getActionBar().hide();


        otpSubmitted = false;
        Intent intent = getIntent();
        String job = intent.getStringExtra(IntentExtras.job);
        // Integer.parseInt needs the job extra to be a decimal integer; a non-numeric value throws
        // here.
        collectionId = (null != job) ? Integer.parseInt(job) : 0;
        userLogon = intent.getStringExtra(IntentExtras.guid);
        deviceCode = intent.getStringExtra(IntentExtras.url);


        String titleID = "891337"; // Enter Password
        // Defaults to -1 when the extra is absent, meaning no attempt limit applies.
        int encounteredErrorCount = intent.getIntExtra("MaximumNumberOfAttempts", -1);

        String cachedOTP = intent.getStringExtra(IntentExtras.otp);
        // A cached OTP skips the whole UI, including the attempt accounting below.
        if( (cachedOTP != null) && !cachedOTP.equals("") )
        {
            otpValue = cachedOTP;
            returnResult();
        }
        else
        {
            // Get OTP Code from the user
            setContentView(R.layout.activity_provision_device_otp);

            String title = TranslateHelper.translateOrDefault(getHostThread(), titleID, R.string.enter_otp);


            android.app.ActionBar actionBar = getActionBar();
            actionBar.setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.custom_action_bar);

            TextView headerText = (TextView) findViewById(R.id.title);
            headerText.setText(title);

            View textPrompt = findViewById(R.id.otpPrompt);
            TranslateHelper.setTranslatedText(textPrompt, getHostThread(), "891336", R.string.enter_password);

            View buttonCaption = findViewById(R.id.enterOtp);
            TranslateHelper.setTranslatedText(buttonCaption, getHostThread(), "891337", R.string.enter_otp);

            otpField = (EditText) findViewById(R.id.otpTextField);

            // Submit the OTP from the keyboard action
            otpField.setOnEditorActionListener(new OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // Only the Next action is handled; other actions return false so the default
                    // editor handling still runs.
                    if (actionId == EditorInfo.IME_ACTION_NEXT) {
                        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(otpField.getWindowToken(), 0);
                        otpValue = otpField.getText().toString();

                        otpValue = CryptoEngine.signPayload(otpValue);

                        // An empty value is not submitted, but the action is still consumed and
                        // the keyboard stays hidden.
                        if (otpValue.length() > 0) {
                            // with a job id return the result, otherwise submit the OTP
                            if (collectionId > 0) {
                                returnResult();
                            } else {
                                submitOtp();
                            }
                        }
                        handled = true;
                    }
                    return handled;
                }
            });


            ImageButton backToMenu = (ImageButton) findViewById(R.id.backToMenuBtn);
            backToMenu.setOnClickListener(this);

            if (encounteredErrorCount > -1) {
                TextView errorText = (TextView) findViewById(R.id.otpIncorrect);
                // Counted only on a fresh launch, not when the activity is recreated from saved
                // state, so a rotation does not use up an attempt.
                if (bundle == null) {
                    attemptCount++;
                }
                // Example: a limit of 3 leaves 2 on the first counted launch, 1 on the second and
                // 0 on the third, which ends the flow.
                int count = encounteredErrorCount - attemptCount;
                if (count < 1) {
                    getLogger().writeLog("An incorrect password has been entered too many times");

                    // Too many attempts: clear the OTP, unlock and finish with an error
                    getHostThread().getWorkflowState().setOTP(null);
                    getHostThread().getWorkflowState().unlock();

                    Intent errorIntent = new Intent();
                    errorIntent.putExtra("detailedMessage", getResources().getString(R.string.incorrect_otp_too_many_times));
                    errorIntent.putExtra("userErrorID", "891315");
                    errorIntent.putExtra("httpStatus", "");
                    errorIntent.putExtra("diagnosticCode", "IA80020");
                    setResult(2, errorIntent);
                    finish();
                } else {
                    // Show number of retries remaining.
                    StringBuilder builder = new StringBuilder(TranslateHelper.translateOrDefault(getHostThread(), "891316", R.string.incorrect_otp));
                    int startIndex;
                    int endIndex;

                    startIndex = builder.indexOf("{0}");
                    if (startIndex != -1) {
                        endIndex = startIndex + "{0}".length();
                        builder.replace(startIndex, endIndex, Integer.toString(count));
                    }
                    // {1} is removed when exactly one attempt remains and otherwise replaced by
                    // "s"; with count 2 the text gains an "s", with count 1 it does not.
                    startIndex = builder.indexOf("{1}");
                    if (startIndex != -1) {
                        if (count == 1) {
                            endIndex = startIndex + "{1}".length();
                            builder.delete(startIndex, endIndex);
                        } else {
                            builder.replace(startIndex, startIndex + 3, "s");
                        }
                    }

                    errorText.setText(builder.toString());
                    errorText.setVisibility(View.VISIBLE);

                }
            } else {
                attemptCount = 0;
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // cancelFromBack receives whether the attempt counter is non-zero.
        if( otpSubmitted )
        {
            cancelInstall();
        }
        else
        {
            cancelFromBack("891317", attemptCount != 0);
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view.getId() == R.id.backToMenuBtn)
        {
            if( otpSubmitted )
            {
                cancelInstall();
            }
            else
            {
                cancelFromButton("891317", attemptCount != 0);
            }
        }
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(final AccessibilityEvent event) {
        // Adds the title view's text to every accessibility event dispatched for this window and
        // reports it handled without calling super.
        TextView title = (TextView) findViewById(R.id.title);
        event.getText().add(title.getText());
        return true;
    }

    /**
     * Path used when there is no job ID: the OTP goes on the host thread's WorkflowState and
     * notifyInputReady is called.
     */
    private void submitOtp() {
        WorkflowState workflowState = getHostThread().getWorkflowState();
        workflowState.setOTP(otpValue);

        notifyInputReady();
    }
}
