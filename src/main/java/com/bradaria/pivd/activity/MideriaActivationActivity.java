/*
 * Activates a credential from a provisioning link taken either from a scanned QR code or from the
 * intent data the activity opens with, whose scheme is rewritten first. activateFromUri builds a
 * ProvisionLink, posts a start message to MideriaActivationHandler and asks MideriaDelegate to
 * provision, passing it the same handler. The handler owns the progress dialog: the start message
 * shows it and begins a 50-second key-event keep-alive; a success message imports the fetched
 * keychain entries and then shows a PIN screen; each failure path removes the identity, dismisses
 * the dialog and shows an error. Entering a non-empty PIN completes setup and opens the
 * credentials list in a new task.
 */
package com.bradaria.pivd.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.queue.TaskCallback;

import com.lanrilor.qrcode.ui.QRCodeCaptureActivity;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.ArrayUtils;
import com.crittercism.app.Crittercism;
import com.google.android.material.snackbar.Snackbar;
import com.mideria.KeychainEntry;
import com.mideria.ProvisionLink;
import com.mideria.ProvisionLinkException;
import com.bradaria.credentialsframework.certificate.CredentialsHelper;
import com.bradaria.pivd.R;
import com.bradaria.pivd.AppUtil;
import com.bradaria.pivd.fragment.MideriaActivationFragment;
import com.bradaria.pivd.fragment.SetPinFragment;
import com.bradaria.pivd.fragment.SingleFragmentActivity;
import com.bradaria.pivd.mideria.MideriaDelegate;
import com.bradaria.pivd.task.ImportMideriaCertificateTask;

import java.lang.ref.WeakReference;
import java.util.List;

public class MideriaActivationActivity extends SingleFragmentActivity implements MideriaActivationFragment.MideriaActivationListener,
        SetPinFragment.SetPinListener {

    private static final String LOG_TAG = "MideriaActivationActivity";
    /**
     * Scheme that onCreate rewrites a shared launch URI to before ProvisionLink parses it.
     */
    private static final String MIDERIA_SCHEME = "myidmcm";
    private static final int CAMERA_PERMISSION_REQUEST = 1002;
    private static final int QR_SCAN_REQUEST = 2002;
    /**
     * Message codes handled in MideriaActivationHandler.handleMessage; they are public, so code
     * outside this class can post them to the handler.
     */
    public static final int MSG_PROVISION_SUCCESS = 301;
    public static final int MSG_FETCH_FAILED = 302;
    public static final int MSG_PROVISIONING_STARTED = 303;
    public static final int MSG_KEEP_ALIVE = 304;
    /**
     * Optional bundle key on a MSG_FETCH_FAILED message whose text is appended to the error shown.
     */
    public static final String ERROR_MSG_KEY = "MsgErrorString";
    public static final String FLOW_NAME = "Activate_Credential_Mideria";
    /**
     * Created in onCreate before any call to activateFromUri, which posts to it and passes it to
     * MideriaDelegate.
     */
    private Handler messageHandler;

    /**
     * Static handler class that receives provisioning progress messages and updates the UI accordingly.
     */
    public static class MideriaActivationHandler extends Handler {

        private WeakReference<AppCompatActivity> activityRef;
        /**
         * Created once per handler and reused for every message; its dismiss listener removes
         * queued keep-alives, so each path that dismisses it also stops the key events.
         */
        private ProgressDialog progressDialog;

        MideriaActivationHandler(@NonNull AppCompatActivity appCompatActivity) {
            super();
            activityRef = new WeakReference<>(appCompatActivity);
            // Building the dialog here needs a live activity, so the handler must be constructed
            // while the activity exists, as onCreate does.
            progressDialog = createProgressDialog(activityRef.get(),
                    appCompatActivity.getString(R.string.fetch_cert),
                    appCompatActivity.getString(R.string.cert_fetch_wait));
        }

        private ProgressDialog createProgressDialog(AppCompatActivity appCompatActivity, String title, String message) {
            ProgressDialog dialog = new ProgressDialog(appCompatActivity);
            dialog.setTitle(title);
            dialog.setMessage(message);
            dialog.setCancelable(false);
            dialog.setOnDismissListener(di -> onProgressDismissed(di));

            return dialog;
        }

        private void onProgressDismissed(DialogInterface di) {
            removeMessages(MSG_KEEP_ALIVE);
        }

        @Override
        public void handleMessage(Message msg) {

            AppCompatActivity activity = activityRef.get();
            if (activity == null) {
                LanriLorLog.error(LOG_TAG, "Activity not present, ignoring msg.");
                Crittercism.leaveBreadcrumb(FLOW_NAME + " - activity not present");
                return;
            }

            switch (msg.what) {

                case MSG_PROVISION_SUCCESS:
                    // The delegate is fetched with this handler. An empty list of keychain entries
                    // means no credential was fetched, and activation fails without starting an
                    // import.
                    MideriaDelegate mideriaDelegate = MideriaDelegate.getInstance(activity, this);
                    List<KeychainEntry> keychainEntries = mideriaDelegate.getKeychainEntries();

                    if (keychainEntries.size() == 0) {
                        Crittercism.leaveBreadcrumb(FLOW_NAME + " - unable to fetch credential");
                        failActivation(activity, activity.getString(R.string.store_credentials_failure));
                        break;
                    }

                    ImportMideriaCertificateTask.ImportMideriaParams importParams = new
                            ImportMideriaCertificateTask.ImportMideriaParams(activity, keychainEntries);

                    // The import runs as a task; its callbacks reuse the activity captured when
                    // this message was handled.
                    new ImportMideriaCertificateTask(LOG_TAG).execute(
                            new ImportMideriaCertificateTask.ImportMideriaParams[]{importParams}).addListener(new TaskCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean result) {

                            if (!result) {
                                LanriLorLog.error(LOG_TAG, "Storing mideria credentials unsuccessful.");
                                // Store credentials was unsuccessful
                                Crittercism.leaveBreadcrumb(FLOW_NAME + " - error activating credential");
                                failActivation(activity,
                                        activity.getString(R.string.store_credentials_failure));

                            } else {
                                LanriLorLog.info(LOG_TAG, "Mideria credential activation success.");
                                // The identity is removed after its entries are imported, just as
                                // failActivation removes it on failure.
                                mideriaDelegate.removeIdentity();
                                progressDialog.dismiss();

                                Fragment fragment = SetPinFragment.newInstance(2, false, null);
                                // commitAllowingStateLoss is used because the callback can arrive
                                // after the activity's state was saved, when a plain commit would
                                // throw.
                                activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
                            }

                        }

                        @Override
                        public void onFailure(Exception e1) {
                            LanriLorLog.error(LOG_TAG, "Exception while storing mideria credentials.", e1);
                            Crittercism.leaveBreadcrumb(FLOW_NAME + " - error activating credential: " + e1.getMessage());
                            failActivation(activity,
                                    activity.getString(R.string.store_credentials_failure));
                        }
                    });
                    break;

                case MSG_FETCH_FAILED:
                    // Example: with ERROR_MSG_KEY set to E, the shown text is the
                    // activate_credentials string followed by " - E"; without the key, only that
                    // string is shown.
                    StringBuilder failureMessage = new StringBuilder(activity.getString(R.string.activate_credentials));
                    Bundle messageBundle = msg.getData();
                    if (messageBundle != null && messageBundle.containsKey(ERROR_MSG_KEY)) {
                        failureMessage.append(" - ");
                        failureMessage.append(messageBundle.getString(ERROR_MSG_KEY, ""));
                    }
                    LanriLorLog.error(LOG_TAG, "Exception while provisioning mideria credential.");
                    Crittercism.leaveBreadcrumb(FLOW_NAME + " - error activating credential: " + failureMessage.toString());
                    failActivation(activity, failureMessage.toString());
                    break;

                case MSG_PROVISIONING_STARTED:
                    // Shows the dialog and sends the first keep-alive at once; the later ones are
                    // scheduled from MSG_KEEP_ALIVE.
                    progressDialog.show();
                    obtainMessage(MSG_KEEP_ALIVE).sendToTarget();
                    break;

                case MSG_KEEP_ALIVE:
                    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 0));
                    // Rescheduled every 50 * 1000 = 50000 ms only while the dialog is showing;
                    // after dismissal this check fails and no new tick is queued.
                    if (progressDialog.isShowing()) {
                        // keep sending the message till the dialog goes off
                        removeMessages(MSG_KEEP_ALIVE);
                        sendMessageDelayed(obtainMessage(MSG_KEEP_ALIVE), 50 * 1000);
                    }
                    break;

                default:
                    super.handleMessage(msg);
            }
        }

        /**
         * Casts to MideriaActivationActivity, so the handler must have been built with that
         * activity for showErrorDialog to be reached. Dismissing the dialog also stops the
         * keep-alives through its listener.
         */
        private void failActivation(AppCompatActivity activity, String message) {
            MideriaDelegate.getInstance(activity, this).removeIdentity();
            progressDialog.dismiss();
            ((MideriaActivationActivity) activity).showErrorDialog(message);

            Crittercism.failUserFlow(FLOW_NAME);
        }
    }

    /**
     * A malformed link throws ProvisionLinkException before the start message is posted, so no
     * dialog appears; instead a Snackbar shows for 5000 ms and the flow is ended.
     */
    private void activateFromUri(@NonNull Uri uri) {
        LanriLorLog.info(LOG_TAG, "Starting mideria credential activation.");
        try {
            ProvisionLink provisionLink = new ProvisionLink(uri.toString());
            // Queued on the handler before provisioning begins, so the dialog and keep-alive are
            // set up from the message queue.
            messageHandler.obtainMessage(MSG_PROVISIONING_STARTED).sendToTarget();
            Crittercism.leaveBreadcrumb(FLOW_NAME + " - provisioning started");
            MideriaDelegate.getInstance(this, messageHandler).provisionIdentity(provisionLink);
        } catch (ProvisionLinkException e) {
            LanriLorLog.error(LOG_TAG, "Exception while provisioning scanned uri." + e);
            Snackbar.make(findViewById(R.id.container), R.string.retry_activation, 5000).show();

            Crittercism.leaveBreadcrumb(FLOW_NAME + " - error while provisioning: " + e.getMessage());
            Crittercism.endUserFlow(FLOW_NAME);
        }
    }

    private void launchQrScanner() {

        // Begins the user flow for each scan attempt; the result arrives in onActivityResult.
        Crittercism.beginUserFlow(FLOW_NAME);
        Crittercism.leaveBreadcrumb(FLOW_NAME + " - launching QR code scanner");
        Intent intent = new Intent(this, QRCodeCaptureActivity.class);
        startActivityForResult(intent, QR_SCAN_REQUEST);
    }

    @Override
    public void onQrRequested() {
        // Without the camera permission, scanning starts only from onRequestPermissionsResult
        // after a grant.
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == QR_SCAN_REQUEST) {
            // A scanned string is activated immediately rather than deferred; a cancelled or empty
            // result is only logged.
            if (resultCode == Activity.RESULT_OK && data != null) {
                String qrString = data.getStringExtra("SCAN_RESULT");
                if (qrString != null) {
                    activateFromUri(Uri.parse(qrString));
                } else {
                    LanriLorLog.error(LOG_TAG, "QR code scanning failed.");
                    Crittercism.leaveBreadcrumb(FLOW_NAME + " - error scanning QR code");
                }
            } else {
                LanriLorLog.error(LOG_TAG, "QR code scanning failed.");
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    protected void onCreate(@Nullable Bundle savedBundle) {
        super.onCreate(savedBundle);

        setupActionBar();
        // Created before the launch URI check because activateFromUri posts to it.
        messageHandler = new MideriaActivationHandler(new WeakReference<>(this).get());
        Intent intent = getIntent();
        Uri uri = intent.getData();

        // Check if an url has been provided
        if (uri != null && "vmwarepivd".equalsIgnoreCase(uri.getScheme())) {
            Crittercism.beginUserFlow(FLOW_NAME);
            Crittercism.leaveBreadcrumb(FLOW_NAME + " - activation using shared launch URL");
            // The shared "vmwarepivd" URI is rewritten to the Mideria scheme, keeping the rest
            // of the URI, before ProvisionLink parses it.
            activateFromUri(uri.buildUpon().scheme(MIDERIA_SCHEME).build());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == CAMERA_PERMISSION_REQUEST) {
            // A denied or empty result does nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                launchQrScanner();
        }
    }

    @Override
    protected Fragment createFragment() {
        return MideriaActivationFragment.newInstance();
    }

    @Override
    public void onPinEntered(char[] pin) {
        // An empty PIN clears the derived credentials instead of completing activation, and no
        // error is shown here.
        if (ArrayUtils.isEmptyChars(pin)) {
            CredentialsHelper.clearDerivedCredentials();
        } else {
            LanriLorLog.info(LOG_TAG, "KeyStore pin created successfully.");
            CredentialsHelper.syncThumbprints();
            CredentialsHelper.setDcActivated(true);
            com.bradaria.pivd.task.PostActivationTask.run(getApplicationContext());
            Crittercism.endUserFlow(FLOW_NAME);
            AppUtil appUtil = AppUtil.getInstance(MideriaActivationActivity.this);
            appUtil.setProviderEnrolled(2);
            LanriLorLog.info(LOG_TAG, "Mideria provider configured successfully.");
            Intent credListIntent = new Intent(MideriaActivationActivity.this, CredentialsListActivity.class);

            // Reads the launching intent's MIME type each time; when it is a PDF, the intent's
            // extras, Uri and type are forwarded as ACTION_SEND.
            String action = getIntent().getType();
            if ("application/pdf".equalsIgnoreCase(action)) {
                credListIntent.setAction(Intent.ACTION_SEND);
                credListIntent.putExtras(getIntent());
                credListIntent.setDataAndType(getIntent().getData(), "application/pdf");
            }
            // Clears the current task before the list opens, so back does not return to the
            // activation screens.
            credListIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            credListIntent.putExtra("send_credentials", true);
            startActivity(credListIntent);
        }
    }

    /**
     * Back abandons activation, so the flow is failed.
     */
    @Override
    protected void onBackPressedHook() {
        Crittercism.leaveBreadcrumb(FLOW_NAME + " - back to provider list");
        Crittercism.failUserFlow(FLOW_NAME);
    }
}
