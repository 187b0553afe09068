/*
 * Collects a server URL and group ID, typed in or scanned from a QR code, and hands them to a
 * ConfigUpdateChain that reports back through onResult or onError. Typed values pass an emptiness
 * check in submitServerDetails before storeSetting is called, while a scanned string goes
 * unchecked to requestUpdate. Values returned by other activities are parked in fields with a
 * pending action and submitted from onPostResume, since progress and dialogs are gated on
 * isResumed. Success finishes the screen with RESULT_OK; failure maps the status code to a message
 * and re-enables the inputs.
 */
package com.lanrilor.login.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lanrilor.core.R;
import com.lanrilor.login.LoginDialogs;
import com.lanrilor.qrcode.ui.QRCodeCaptureActivity;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations;
import com.lanrilor.sdk.context.awsdkcontext.login.ConfigUpdateChain;
import com.lanrilor.simplifiedenrollment.views.AWEmptyTextWatcher;
import com.lanrilor.simplifiedenrollment.views.AWInputField;
import com.lanrilor.simplifiedenrollment.views.AWNextActionView;
import com.google.android.material.snackbar.Snackbar;

public class SDKServerURLActivity extends SDKLoginBaseActivity
        implements View.OnClickListener, SdkContextOperations.ResultCallback {

    /**
     * Key of the server URL extra read back when a REQUEST_MANUAL_ENTRY result returns.
     */
    public static final String EXTRA_SERVER_URL = "server_url";
    public static final String EXTRA_GROUP_ID = "group_id";

    private static final String TAG = "SDKServerURLActivity";
    /**
     * Permission request codes are matched only in onRequestPermissionsResult, apart from the
     * activity request codes below.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 101;
    /**
     * Also used as a pendingAction value, so it must stay different from REQUEST_MANUAL_ENTRY and
     * from 0.
     */
    private static final int REQUEST_SCAN_QR = 1;
    private static final int REQUEST_MANUAL_ENTRY = 2;

    private AWInputField serverUrlField;
    private AWInputField groupIdField;
    private TextView qrCodeButton;
    private ConfigUpdateChain presenter;

    private ScrollView scrollContainer;
    /**
     * Holds a returned value between onActivityResult and the submission in onPostResume.
     */
    private String serverUrl;
    private String groupId;
    private String scanResult;
    private TextWatcher emptyTextWatcher;
    /**
     * 0 means nothing is pending; otherwise it holds the request code whose stored result
     * onPostResume must submit.
     */
    private int pendingAction = 0;

    private void initViews() {
        scrollContainer = (ScrollView) findViewById(R.id.awsdk_inner_container);

        serverUrlField = (AWInputField) findViewById(R.id.awsdk_first);
        serverUrlField.setHint(getString(R.string.awsdk_server_url));
        serverUrlField.setContentDescription(getString(R.string.awsdk_server_url));

        groupIdField = (AWInputField) findViewById(R.id.awsdk_second);
        groupIdField.setHint(getString(R.string.awsdk_group_id));
        groupIdField.setContentDescription(getString(R.string.awsdk_group_id));
        groupIdField.getEditText().setImeActionLabel("GO", EditorInfo.IME_ACTION_GO);

        splashImage = (ImageView) findViewById(R.id.awsdk_splash_img);
        nextActionView = (AWNextActionView) findViewById(R.id.awsdk_action_view);
        nextActionView.setAction(getString(R.string.awsdk_next));
        nextActionView.setOnClickListener(this);

        // One watcher covers both fields, so the next action reacts to either field being emptied.
        emptyTextWatcher = new AWEmptyTextWatcher(scrollContainer, nextActionView, serverUrlField, groupIdField);
        serverUrlField.addTextChangedListener(emptyTextWatcher);
        groupIdField.addTextChangedListener(emptyTextWatcher);

        groupIdField.setOnEditorActionListener(this::onEditorAction);

        qrCodeButton = (TextView) findViewById(R.id.awsdk_qr_code);
        // When the device lacks the camera and landscape support the button is hidden and gets no
        // listener, so onClick then only handles the next action.
        if (!LoginDialogs.supportsCameraAndLandscape(getApplicationContext())) {
            qrCodeButton.setVisibility(View.GONE);
        } else {
            qrCodeButton.setOnClickListener(this);
        }

        // The chain is given this activity as its callback, so every outcome lands in onResult or
        // onError here.
        presenter = new ConfigUpdateChain(this);
        serverUrlField.requestFocus();
    }

    private boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // IME next or go only submits while the next action is visible, matching what a tap could
        // do.
        if ((actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_GO)
                && nextActionView.getVisibility() == View.VISIBLE) {
            submitServerDetails(serverUrlField.getEditText().getText().toString(),
                    groupIdField.getEditText().getText().toString());
            return true;
        }
        return false;
    }

    private void openAppSettings(View view) {
        // Request code 0 matches neither handled code, so returning from settings changes nothing
        // here; the permission is checked again on the next QR tap.
        Intent intent = new Intent("android.settings.APPLICATION_SETTINGS");
        startActivityForResult(intent, 0);
    }

    private void checkCameraPermission() {
        // When not yet granted, the user's answer arrives in onRequestPermissionsResult, which
        // opens the scanner or shows the rationale.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        } else{
            openQrScanner();
        }
    }

    private void setInputsEnabled(boolean enabled) {
        // Focus is moved off the fields before disabling them so a disabled field does not keep
        // focus or the keyboard.
        if (!enabled) {
            nextActionView.requestFocus();
            ((View) serverUrlField.getParent()).requestFocus();
        } else {
            serverUrlField.requestFocus();
        }

        // The QR button is disabled with the fields so no second request can start while one is in
        // progress.
        serverUrlField.setEnabled(enabled);
        groupIdField.setEnabled(enabled);
        qrCodeButton.setEnabled(enabled);
    }

    private void showProgress() {
        // Progress and errors are only shown while resumed; results arriving in the background are
        // dropped here.
        if (isResumed) {
            nextActionView.showProgress(true);
            setInputsEnabled(false);
        }
    }

    private void showCameraRationale() {
        Snackbar.make(findViewById(android.R.id.content),
                getString(R.string.awsdk_login_request_camera_permission_rationale), Snackbar.LENGTH_INDEFINITE)
                .setAction(getString(R.string.awsdk_action_settings), this::openAppSettings)
                .show();
    }

    private void openQrScanner() {
        Intent launchQrScannerIntent = new Intent(getApplicationContext(), QRCodeCaptureActivity.class);
        startActivityForResult(launchQrScannerIntent, REQUEST_SCAN_QR);
    }

    /**
     * Unlike typed input, the scanned text gets no emptiness check here; validating it is left to
     * requestUpdate.
     */
    private void submitScanResult(String scanResult) {
        showProgress();
        presenter.requestUpdate(scanResult);
    }

    /**
     * Example: serverUrl "a" and groupId "" selects the group ID empty message, shows it, and
     * returns without calling storeSetting or showing progress.
     */
    private void submitServerDetails(String serverUrl, String groupId) {
        int messageId;

        // The server URL is checked before the group ID, so with both empty only the URL message
        // appears.
        if (TextUtils.isEmpty(serverUrl)) {
            messageId = R.string.awsdk_server_url_empty;
        } else if (TextUtils.isEmpty(groupId)) {
            messageId = R.string.awsdk_group_id_empty;
        } else {
            showProgress();
            presenter.storeSetting(serverUrl, groupId);
            return;
        }

        showError(getString(messageId));
    }

    /**
     * This is where inputs disabled by showProgress are enabled again, since hideProgress only
     * stops the spinner.
     */
    private void showError(String message) {
        if (isResumed) {
            LoginDialogs.showErrorInfoDialog(
                    getString(R.string.awsdk_login_error),
                    message,
                    SDKServerURLActivity.this);
            setInputsEnabled(true);
        }
    }

    private void hideProgress() {
        if (isResumed) {
            nextActionView.showProgress(false);
        }
    }

    @Override
    public boolean isSdkActive() {
        // Always true so the base onCreate never redirects to splash; this screen is where setup
        // starts.
        return true;
    }

    /**
     * Progress is stopped first; the inputs come back only through showError, so both happen only
     * while resumed.
     */
    @Override
    public void onError(LanriLorSDKException exception) {
        hideProgress();
        String errorMessage;
        // Only five status codes have their own text; every other code reaches the default branch.
        switch (exception.getStatusCode()) {
            case SDK_CONTEXT_NO_NETWORK:
                errorMessage = getString(R.string.awsdk_no_internet_connection_message);
                break;
            case SDK_CONTEXT_GROUP_VALIDATION_FAILED:
                errorMessage = getString(R.string.awsdk_message_group_id_validate_failed);
                break;
            case SDK_CONTEXT_URL_NOT_VALID:
                errorMessage = getString(R.string.awsdk_message_server_resolution_failed);
                break;
            case SDK_CONTEXT_VALIDATE_QR_CODE_FAILED:
                errorMessage = getString(R.string.awsdk_invalid_qr_code);
                break;
            case SDK_CERT_PINNING_FAILED:
                errorMessage = getString(R.string.awsdk_cert_pinning_failed);
                break;
            default:
                // Unlisted error codes show their numeric code in the generic message.
                errorMessage = getString(R.string.awsdk_unexpected_lanrilor_exception, String.valueOf(exception.getStatusCode()
                        .getCode()));
        }
        showError(errorMessage);
    }

    @Override
    public void onActivityResult(final int requestCode,
                                 final int resultCode,
                                 final Intent data) {
        // Example for a scan: this stores pendingAction 1 and the SCAN_RESULT string, then
        // onPostResume calls submitScanResult, which disables the inputs and calls requestUpdate,
        // and pendingAction returns to 0.
        super.onActivityResult(requestCode, resultCode, data);
        // Results are only stored here; submission waits for onPostResume, because the progress
        // and dialogs are skipped unless the activity is resumed.
        if (requestCode == REQUEST_SCAN_QR && resultCode == RESULT_OK) {
            pendingAction = REQUEST_SCAN_QR;
            scanResult = data.getStringExtra("SCAN_RESULT");
        } else if (requestCode == REQUEST_MANUAL_ENTRY && resultCode == RESULT_OK) {
            pendingAction = REQUEST_MANUAL_ENTRY;
            serverUrl = data.getStringExtra(EXTRA_SERVER_URL);
            groupId = data.getStringExtra(EXTRA_GROUP_ID);
        }
    }

    @Override
    public void onBackPressed() {
        // supportFinishAfterTransition finishes the activity after any shared-element return
        // transition has run.
        super.onBackPressed();
        supportFinishAfterTransition();
    }

    @Override
    public void onClick(View v) {
        // Any click whose view is not the QR button is treated as the next action and submits the
        // typed fields.
        if (v.getId() == R.id.awsdk_qr_code) {
            checkCameraPermission();
        } else {
            submitServerDetails(serverUrlField.getEditText().getText().toString(),
                    groupIdField.getEditText().getText().toString());
        }
    }

    @Override
    protected void onCreate(
            final Bundle savedInstanceState) {
        // setContentView must come before initViews, because every findViewById there needs this
        // layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.awsdk_activity_server_url_group_id);
        initViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retStatus;

        // The toolbar home button takes the same path as the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            retStatus = true;
        } else {
            retStatus = super.onOptionsItemSelected(item);
        }

        return retStatus;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The pending action runs at most once: it is reset to 0 after every resume, whether or
        // not anything was pending.
        switch(pendingAction) {
            // Runs after the activity is resumed, so the progress shown by submitScanResult is not
            // skipped.
            case REQUEST_SCAN_QR:
                submitScanResult(scanResult);
                break;
            case REQUEST_MANUAL_ENTRY:
                submitServerDetails(serverUrl, groupId);
                break;
        }
        pendingAction = 0;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        // An empty result array means the request was interrupted, and nothing is done.
        if (requestCode == REQUEST_CAMERA_PERMISSION && grantResults.length > 0) {
            // Only the camera permission was requested, so the first grant result decides.
            if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openQrScanner();
            } else {
                showCameraRationale();
            }
        }
    }

    @Override
    public void onResult(int requestCode, Object result) {
        // Any successful configuration result ends this screen with RESULT_OK and an empty intent,
        // whatever the request code.
        setResult(RESULT_OK, new Intent());
        // The empty intent carries no data, so the caller only learns that configuration
        // succeeded.
        finish();
    }
}
