/*
 * Hands a PKCS#12 credential from its launch intent to the system KeyChain installer and reports
 * the installer's result code to the InstallationListener held by HostThreadWrapper. onCreate
 * checks the extras, puts any password on the clipboard, starts the installer and marks an install
 * as pending. onActivityResult wipes the clipboard, clears the flag, notifies the listener and
 * finishes. Both flags are static, so they span activity instances.
 */
package com.mideria.mcm;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.security.KeyChain;

import com.mideria.mcm_framework.R;

@SuppressWarnings("ConstantConditions")
public class HeadlessDialogActivity extends Activity
{
    /**
     * Set after the installer is started. While it is set, a fresh launch finishes at once.
     */
    private static boolean installPending = false;
    private static boolean passwordOnClipboard = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        installPending = false;

        // Replacing the clip with an empty one removes the password once the installer returns.
        if (passwordOnClipboard)
        {
            ClipboardManager clipman = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipman.setPrimaryClip(ClipData.newPlainText("", ""));
            passwordOnClipboard = false;
        }

        InstallationListener listener = HostThreadWrapper.getInstance().getInstallationListener();
        if (listener != null) {
            listener.installationActivityFinished(resultCode);
        }

        super.onActivityResult(requestCode, resultCode, data);

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_headless_dialog);

        // Ignore further requests whilst we're handling the install
        if (installPending)
        {
            // A recreated instance still waits for the pending result
            if (savedInstanceState == null) finish();
            return;
        }

        Intent intent = getIntent();

        String name = intent.getStringExtra("name");
        byte[] rawCredentialData = intent.getByteArrayExtra("PKCS12");
        String password = intent.getStringExtra("PKCS12_PASSWORD");

        // A missing name or missing credential data is reported as RESULT_CANCELED without
        // starting the installer.
        if (name == null || rawCredentialData == null)
        {
            // Don't start an invalid install intent
            InstallationListener listener = HostThreadWrapper.getInstance().getInstallationListener();
            if (listener != null) {
                listener.installationActivityFinished(RESULT_CANCELED);
            }
            finish();
            return;
        }

        Intent installIntent = KeyChain.createInstallIntent();
        installIntent.putExtra("PKCS12", rawCredentialData);
        installIntent.putExtra("name", name);
        // A non-empty password goes on the clipboard so it can be pasted into the installer, and
        // passwordOnClipboard records that it must be wiped later.
        if (password != null && password.length() != 0)
        {
            ClipboardManager clipman = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Password", password);
            clipman.setPrimaryClip(clip);
            passwordOnClipboard = true;
        }

        startActivityForResult(installIntent, 0);

        installPending = true;
    }
}
