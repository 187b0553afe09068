/*
 * Shows a spinner wait screen while a workflow runs and hosts the Android credential install for a
 * PKCS#12 identity. A local broadcast with action com.mideria.dialog.ProcessingActivity.finish
 * closes the screen; the receiver is registered in onCreate and unregistered in onDestroy. Each
 * new intent carrying a name and PKCS12 bytes launches KeyChain's install intent for result, the
 * first time behind a help dialog, with any password copied to the clipboard. onActivityResult
 * clears that clipboard entry and passes the result code to the host's InstallationListener.
 */
package com.mideria.dialog;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.security.KeyChain;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mideria.i18n.TranslateHelper;
import com.mideria.mcm.HostThreadWrapper;
import com.mideria.mcm.InstallationListener;
import com.mideria.mcm_framework.R;

public class ProcessingActivity extends SpinnerAnimationActivity implements OnClickListener {

    private BroadcastReceiver finishReceiver;
    /**
     * Per-instance flag that limits the paste-password dialog to the first install request; reset
     * in onCreate.
     */
    private boolean installStarted = false;
    /**
     * Static, so it is shared across instances and survives recreation between copying the
     * password and the install result returning.
     */
    private static boolean passwordOnClipboard = false;

    @Override
    public void cancelInstall() {
        // Cancels through the host thread's WorkflowState rather than finishing this screen
        // directly.
        getHostThread().getWorkflowState().cancel();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Once the install activity returns, overwrites the clipboard with an empty plain-text
        // clip so the copied password is no longer the primary clip; the flag keeps the clipboard
        // untouched when nothing was copied.
        if (passwordOnClipboard) {
            passwordOnClipboard = false;
            ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", ""));
        }
        // The listener is optional; when none is set the result code is dropped.
        final InstallationListener installListener = HostThreadWrapper.getInstance().getInstallationListener();
        if (installListener != null) {
            installListener.installationActivityFinished(resultCode);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, which is also where finishReceiver is assigned.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The back key and the back button use the same message ID but go through different cancel
        // methods.
        cancelFromBack("891204", false);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.backToMenuBtn) {
            cancelFromButton("891204", false);
        }
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_processing);
        setSpinnerView((ImageView) findViewById(R.id.imageToRotate));

        // Lets other components close this screen by sending a local broadcast with this action;
        // the receiver only calls finish.
        finishReceiver = new FinishReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver,
                new IntentFilter("com.mideria.dialog.ProcessingActivity.finish"));

        getActionBar().hide();

        ImageButton backToMenu = (ImageButton) findViewById(R.id.backToMenuBtn);
        backToMenu.setOnClickListener(this);

        TextView headerText = (TextView) findViewById(R.id.headerText);
        headerText.setText(TranslateHelper.translateOrDefault(getHostThread(), "891321", R.string.text_please_wait));

        TextView subHeaderText = (TextView) findViewById(R.id.subHeaderText);
        // The launching intent must carry extras; workflow_title fills the sub-header.
        subHeaderText.setText(getIntent().getExtras().getString("workflow_title"));

        installStarted = false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        String name = intent.getStringExtra("name");
        final byte[] PKCS12 = intent.getByteArrayExtra("PKCS12");
        String pkcs12password = intent.getStringExtra("PKCS12_PASSWORD");

        // Both name and PKCS12 are required; an intent lacking either is ignored.
        if ((null != name) && (null != PKCS12)) {
            // Bring up Android credential install dialog
            final Intent installIntent =  KeyChain.createInstallIntent();

            installIntent.putExtra("PKCS12", PKCS12);
            installIntent.putExtra("name", name);

            // An absent or empty password leaves both the clipboard and passwordOnClipboard
            // untouched.
            if ((pkcs12password != null) && (pkcs12password.length() != 0)) {
                // Put the password on the clipboard so it can be pasted into the install dialog
                final ClipboardManager clipboard =
                    (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                final ClipData clip =
                    ClipData.newPlainText("Password", pkcs12password);
                clipboard.setPrimaryClip(clip);
                passwordOnClipboard = true;
            }

            // On the first request the install starts only when the user presses the dialog's
            // button, and the dialog is not cancelable. Request code 0 routes the outcome to
            // onActivityResult.
            if (!installStarted) {
                installStarted = true;
                // This is first time through - add popup telling user they need to paste in password
                String message = TranslateHelper.translateOrDefault(getHostThread(), "891454", R.string.help_paste_password);
                String title = TranslateHelper.translateOrDefault(getHostThread(), "891455", R.string.installing_identity);
                final String okText = TranslateHelper.translateOrDefault(getHostThread(), "891507", R.string.btn_ok);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(title);
                builder.setMessage(message)
                       .setCancelable(false)
                       .setNegativeButton(okText, new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                startActivityForResult(installIntent, 0);
                           }
                       });
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                // Each retry after the first time goes straight here
                startActivityForResult(installIntent, 0);
            }
        }
    }

    /**
     * Finishes this activity on any broadcast it receives; the registration filter limits that to
     * the finish action.
     */
    private class FinishReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    }
}
