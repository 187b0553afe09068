/*
 * Drives activation of smart credentials from a launch URL that arrives either as the intent data
 * the activity opens with or as text scanned from a QR code. SmartCredentialSDK parses the URL; an
 * encrypted one is first unlocked through a password dialog, and the parsed values fill the fields
 * of the activation fragment. On submit, an import task runs behind a progress dialog while a
 * handler keeps sending key events, and on success the fragment is replaced by a PIN screen.
 * Entering the PIN finishes setup, ends the flow and opens the credentials list in a fresh task,
 * passing along any PDF the activity was opened with.
 */
package com.bradaria.pivd.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.queue.TaskCallback;

import com.lanrilor.qrcode.ui.QRCodeCaptureActivity;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.ArrayUtils;
import com.crittercism.app.Crittercism;
import com.solrator.identityGuard.mobilesc.sdk.EncryptedLaunchUrlParams;
import com.solrator.identityGuard.mobilesc.sdk.LaunchUrlParams;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialSDK;
import com.bradaria.credentialsframework.certificate.CredentialsHelper;
import com.bradaria.pivd.R;
import com.bradaria.pivd.AppUtil;
import com.bradaria.pivd.enums.EntrustActivationMethod;
import com.bradaria.pivd.fragment.EntrustActivationFragment;
import com.bradaria.pivd.fragment.SetPinFragment;
import com.bradaria.pivd.fragment.SingleFragmentActivity;
import com.bradaria.pivd.fragment.dialog.PasswordInputDialog;

import java.lang.ref.WeakReference;

/**
 * Activates the user's smart credentials associated with Entrust Identity Guard credentials provider configuration.
 */
public class EntrustActivationActivity extends SingleFragmentActivity implements EntrustActivationFragment.EntrustActivationListener,
        SetPinFragment.SetPinListener, PasswordInputDialog.PasswordInputListener {

    private static final String LOG_TAG = "EntrustActivationActivity";
    private static final int CAMERA_PERMISSION_REQUEST = 1001;
    private static final int QR_SCAN_REQUEST = 2001;
    /**
     * Message.what value the keep-alive handler reacts to; any other code falls through to the
     * default Handler behaviour.
     */
    private static final int ACTIVATION_TIMEOUT_MSG = 701;
    public static final String FLOW_NAME = "Activate_Credential_Entrust";
    private static Uri sPdfUri = null; // Obtain Uri from intent. Used to open PDF file.
    /**
     * Static, so the flag and the Uri are shared by every instance of this activity. onCreate sets
     * them when the activity is opened with a PDF type, and they are cleared only after a PIN is
     * entered and the PDF is forwarded.
     */
    private static boolean sHasPendingPdf = false;
    /**
     * Set by onActivityResult and consumed by onPostResume, which passes it to handleLaunchUri and
     * resets it to null so that a later resume does not parse it twice.
     */
    private Uri mCapturedUri = null; // Holds workspace one launch url after scanning
    /**
     * Kept between handleLaunchUri and the password callbacks; it stays null unless the last
     * parsed URL was encrypted.
     */
    private EncryptedLaunchUrlParams encryptedParams;
    /**
     * True between onStart and onStop, despite its name; the import callback uses it to decide
     * whether the PIN fragment can be committed now.
     */
    private boolean mIsResumed = false;
    /**
     * Set when activation succeeds while the activity is stopped, so that onStart shows the PIN
     * fragment and then clears it.
     */
    private boolean mPreviousActivationSuccessful = false;

    /**
     * Static handler class that periodically dispatches a key event to the activity to reset the inactivity
     * timer while activation is in progress.
     */
    public static class EntrustActivationHandler extends Handler {

        /**
         * Weak, so a delayed message still queued does not keep a finished activity alive; once
         * the reference is cleared, handleMessage drops every message.
         */
        private WeakReference<AppCompatActivity> weakReference;

        EntrustActivationHandler(@NonNull AppCompatActivity appCompatActivity) {
            super();
            weakReference = new WeakReference<>(appCompatActivity);

        }

        @Override
        public void handleMessage(Message msg) {

            AppCompatActivity activity = weakReference.get();
            if (activity == null) {
                LanriLorLog.error(LOG_TAG, "Activity not present, ignoring msg.");
                return;
            }
            // Each tick sends a key-down with key code 0 to the activity, drops any queued tick
            // and schedules the next in 50 * 1000 = 50000 ms. Ticks therefore repeat every 50
            // seconds until removeMessages is called from the import callbacks.
            if (ACTIVATION_TIMEOUT_MSG == msg.what) {
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 0));
                removeMessages(ACTIVATION_TIMEOUT_MSG);
                sendMessageDelayed(obtainMessage(ACTIVATION_TIMEOUT_MSG), 50 * 1000);
            } else {
                super.handleMessage(msg);
            }
        }
    }

    /**
     * Not cancelable, so a back press cannot dismiss it during the import; the caller decides when
     * to show it and dismisses it in both task callbacks.
     */
    private ProgressDialog createProgressDialog(AppCompatActivity appCompatActivity, String title, String message) {
        ProgressDialog progressDialog = new ProgressDialog(appCompatActivity);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.dismiss();

        return progressDialog;
    }

    /**
     * Wraps the URI in an ACTION_VIEW intent because the SDK parser takes an intent. There are
     * three outcomes: null means the URL could not be parsed, shows an error whose text depends on
     * whether it came from a QR code or an opened URL, and fails the flow; encrypted params are
     * stored and a password dialog is shown; plain params go straight to the fragment.
     */
    private void handleLaunchUri(@NonNull Uri launchUri, @NonNull EntrustActivationMethod activationMethod) {
        LaunchUrlParams launchUrlParams;
        Intent intent = new Intent(Intent.ACTION_VIEW, launchUri);
        launchUrlParams = SmartCredentialSDK.parseLaunchUrl(intent);
        if (null != launchUrlParams) {
            if (launchUrlParams instanceof EncryptedLaunchUrlParams) {
                encryptedParams = (EncryptedLaunchUrlParams) launchUrlParams;
                PasswordInputDialog dialog = PasswordInputDialog
                        .newInstance(getString(R.string.password_entry_message),
                                getString(R.string.password_entry_incorrect_error), 2);

                dialog.show(getSupportFragmentManager(), "PasswordDialog");
            } else {
                ((EntrustActivationFragment) getCurrentFragment()).populateFields(launchUrlParams);
            }
        } else if (activationMethod == EntrustActivationMethod.QR_CODE) {
            showErrorDialog(getString(R.string.invalid_qr_code));
            Crittercism.leaveBreadcrumb(FLOW_NAME + " - Invalid QR code");
            Crittercism.failUserFlow(FLOW_NAME);
        } else {
            showErrorDialog(getString(R.string.invalid_launch_url));
            Crittercism.leaveBreadcrumb(FLOW_NAME + " - Invalid launch URL");
            Crittercism.failUserFlow(FLOW_NAME);
        }
    }

    /**
     * The user flow begins here, so each scan attempt begins a new one; the scan result returns in
     * onActivityResult under QR_SCAN_REQUEST.
     */
    private void launchQrScanner() {
        Crittercism.beginUserFlow(FLOW_NAME);
        Crittercism.leaveBreadcrumb(FLOW_NAME + " - launching QR code scanner");
        // start qr code scanner
        Intent intent = new Intent(this, QRCodeCaptureActivity.class);
        startActivityForResult(intent, QR_SCAN_REQUEST);
    }

    /**
     * Reads the value stored under CurrentPin, or an empty string if there is none, and passes its
     * characters to SetPinFragment; onPinEntered removes that preference once a PIN is set.
     */
    private void showPinFragment() {
        android.content.SharedPreferences perfs = SDKContextHolder.getInstance().getAppPreferences();
        String pinString = perfs.getString("CurrentPin", "");
        String userId = pinString;
        char[] userPin = userId.toCharArray();
        Fragment pinFragment = SetPinFragment.newInstance(1,
                false, userPin);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, pinFragment).commit();
    }

    @Override
    public void onPasswordEntered(String password) {
        // Decrypts again rather than reusing the result of isPasswordValid, and hands the
        // decrypted params to the fragment.
        if (encryptedParams != null) {
            EntrustActivationFragment fragment = (EntrustActivationFragment) getCurrentFragment();
            LaunchUrlParams urlParams = encryptedParams.decryptUsingPassword(password);
            fragment.populateFields(urlParams);
        } else {
            LanriLorLog.error(LOG_TAG, "Encrypted params not available.");
        }
    }

    @Override
    public void onQrRequested() {
        // Without the camera permission, the scanner starts only later from
        // onRequestPermissionsResult, and only if the user grants it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // camera permission is not granted. Request it.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                    CAMERA_PERMISSION_REQUEST);
        } else {
            launchQrScanner();
        }

    }

    @Override
    public boolean isPasswordValid(String password) {
        // Valid only when encrypted params are held, the password is non-empty and decrypting with
        // it returns non-null. For example, an empty password fails before any decryption is
        // tried.
        return encryptedParams != null && !TextUtils.isEmpty(password)
                && encryptedParams.decryptUsingPassword(password) != null;
    }

    @Override
    public void onActivationSubmitted(String userKey, String entrustUrl, String profileId, String certAlias) {

        LanriLorLog.info(LOG_TAG, "Starting entrust smart credential activation.");

        final ProgressDialog progressDialog = createProgressDialog(this, getString(R.string.activation),
                getString(R.string.activating_cred));
        progressDialog.show();

        final EntrustActivationHandler handler = new EntrustActivationHandler(
                new WeakReference<>(this).get());

        // The keep-alive starts at once and both callbacks remove it, so key events are sent only
        // while the import runs.
        handler.sendEmptyMessage(ACTIVATION_TIMEOUT_MSG);

        Crittercism.leaveBreadcrumb(FLOW_NAME + " - activating smartcard");

        com.bradaria.pivd.task.EntrustCertificateImportTask.ImportParams importParams = new com.bradaria.pivd.task.EntrustCertificateImportTask.ImportParams(getApplicationContext(), userKey, entrustUrl,
                certAlias, profileId);

        // Both callbacks first dismiss the dialog and stop the keep-alive, so neither outlives the
        // task whatever its outcome.
        new com.bradaria.pivd.task.EntrustCertificateImportTask(LOG_TAG).execute(
                new com.bradaria.pivd.task.EntrustCertificateImportTask.ImportParams[]{importParams}).addListener(new TaskCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                progressDialog.dismiss();
                handler.removeMessages(ACTIVATION_TIMEOUT_MSG);

                if (!result) {
                    LanriLorLog.error(LOG_TAG, "Failure while importing entrust credentials.");
                    // Store credentials was unsuccessful
                    showErrorDialog(getString(R.string.activate_credentials));
                    Crittercism.leaveBreadcrumb(FLOW_NAME + " - smartcard activation failed");
                    Crittercism.failUserFlow(FLOW_NAME);
                } else {
                    Crittercism.leaveBreadcrumb(FLOW_NAME + " - smartcard activation succeeded");
                    LanriLorLog.info(LOG_TAG, "Entrust smart credential activation success.");
                    // A fragment commit after onStop can throw IllegalStateException, so when the
                    // activity is not started the PIN screen is deferred to onStart through
                    // mPreviousActivationSuccessful.
                    if (mIsResumed) {
                        showPinFragment();
                    } else {
                        mPreviousActivationSuccessful = true;
                    }
                }

            }

            @Override
            public void onFailure(Exception e) {
                // Same cleanup and error dialog as a false result; the exception message also goes
                // into the log and the breadcrumb.
                LanriLorLog.error(LOG_TAG, "Exception while importing entrust credentials.", e.getMessage());
                progressDialog.dismiss();
                handler.removeMessages(ACTIVATION_TIMEOUT_MSG);

                // Could not store credentials successfully
                showErrorDialog(getString(R.string.activate_credentials));
                Crittercism.leaveBreadcrumb(FLOW_NAME + " - smartcard activation failed with an error: " + e.getMessage());
                Crittercism.failUserFlow(FLOW_NAME);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == QR_SCAN_REQUEST) {
            // Only a successful result carrying a SCAN_RESULT string is kept, and parsing waits
            // for onPostResume; a cancelled scan leaves mCapturedUri unchanged and shows nothing.
            if (resultCode == Activity.RESULT_OK && data != null) {
                String qrString = data.getStringExtra("SCAN_RESULT");
                if (qrString != null) {
                    Crittercism.leaveBreadcrumb(FLOW_NAME + " - QR code scan success");
                    mCapturedUri = Uri.parse(qrString);
                } else {
                    LanriLorLog.error(LOG_TAG, "QR code scanning failed.");
                    Crittercism.leaveBreadcrumb(FLOW_NAME + " - QR code scan failure");
                }
            }
        } else {
            // Other request codes go to the superclass so it can still handle their results.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedBundle) {
        super.onCreate(savedBundle);

        setupActionBar();

        Intent callingIntent = getIntent();

        // Workspace ONE launch string shared while activating
        if (callingIntent.getData() != null && "vmwarepivd".equalsIgnoreCase(callingIntent.getData().getScheme())) {
            // For a launch URL passed in the intent, the flow begins here; launchQrScanner begins
            // it for the scan path.
            Crittercism.beginUserFlow(FLOW_NAME);
            Crittercism.leaveBreadcrumb(FLOW_NAME + " - activation using shared launch URL");
            handleLaunchUri(callingIntent.getData(), EntrustActivationMethod.OPEN_URL);
        }

        // Stored in static fields so that onPinEntered can forward the PDF to the credentials list
        // once activation completes.
        if ("application/pdf".equalsIgnoreCase(callingIntent.getType())) {
            sHasPendingPdf = true;
            sPdfUri = callingIntent.getData();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Runs once the activity has resumed after onActivityResult, so the scanned URL is parsed,
        // and any dialog is shown, while the activity is in the foreground.
        if (mCapturedUri != null) {
            handleLaunchUri(mCapturedUri, EntrustActivationMethod.QR_CODE);
            mCapturedUri = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == CAMERA_PERMISSION_REQUEST) {
            // A denied or empty result does nothing; the user has to request the scanner again.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                launchQrScanner();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Together with onStop, this marks the started window that the import callback checks.
        mIsResumed = true;
        if (mPreviousActivationSuccessful) {
            showPinFragment();
            mPreviousActivationSuccessful = false;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mIsResumed = false;
    }

    @Override
    protected Fragment createFragment() {
        return EntrustActivationFragment.newInstance();
    }

    @Override
    public void onPinEntered(char[] pin) {
        // An empty PIN only shows an error, and no navigation happens.
        if (ArrayUtils.isEmptyChars(pin)) {
            showErrorDialog(getString(R.string.error_pin));
        } else {
            LanriLorLog.info(LOG_TAG, "KeyStore pin created successfully.");
            final String CURRENT_KEYSTORE_PIN = "CurrentPin";
            android.content.SharedPreferences perfs = SDKContextHolder.getInstance().getAppPreferences();
            // Removes the value that showPinFragment read, now that a PIN has been set.
            perfs.edit().remove(CURRENT_KEYSTORE_PIN).apply();
            CredentialsHelper.syncThumbprints();
            CredentialsHelper.setDcActivated(true);
            com.bradaria.pivd.task.PostActivationTask.run(getApplicationContext());
            Crittercism.endUserFlow(FLOW_NAME);
            AppUtil appUtil = AppUtil.getInstance(getApplicationContext());
            appUtil.setProviderEnrolled(1);
            LanriLorLog.info(LOG_TAG, "Entrust provider configured successfully.");
            Intent credListIntent = new Intent(EntrustActivationActivity.this, CredentialsListActivity.class);

            // Forwards the pending PDF as ACTION_SEND with its original Uri, then clears the
            // static state so that a later activation does not resend it.
            if (sHasPendingPdf) {
                credListIntent.setAction(Intent.ACTION_SEND);
                credListIntent.setDataAndType(sPdfUri, "application/pdf");
                sHasPendingPdf = false;
                sPdfUri = null;
            }
            // NEW_TASK with CLEAR_TASK clears the current task before the list opens, so back does
            // not return to the activation screens.
            credListIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            credListIntent.putExtra("send_credentials", true);
            startActivity(credListIntent);
        }
    }

    /**
     * Back counts as abandoning activation, so the flow is failed.
     */
    @Override
    protected void onBackPressedHook() {
        Crittercism.leaveBreadcrumb(FLOW_NAME + " - back to provider list");
        Crittercism.failUserFlow(FLOW_NAME);
    }
}
