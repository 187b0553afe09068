package com.mideria;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.mideria.licence.MCMLicence;
import com.mideria.myIDSecurityLibrary.UnlicencedException;

import java.util.ArrayList;
import java.util.List;

/**
 * The host application's entry to the MyID library: provisions an identity from a provisioning
 * link through the library's workflow screens and hands the provisioned identities out as
 * PKCS#12 key chain entries. Creating a wallet checks the library's licence for the application.
 */
public final class IdentityWallet {
    private static final String WORKFLOW_ACTIVITY = "com.mideria.mcm.WorkflowControlActivity";
    private static final String START_MODE = "com.mideria.mcm.WorkflowControlActivity.StartMode";
    private static final String PROVISION_FOR_EXPORT = "com.interecede.mcm.WorkflowControlActivity.ProvisionForExport";
    private static final int MODE_PROVISION = 6;
    private static final int MODE_USER_ABORT = 5;

    private static final List<KeychainEntry> exportedIdentities = new ArrayList<>();
    private static IProvisionCallback provisionCallback;

    private final Context context;

    public IdentityWallet(Context context) throws UnlicencedException {
        if (!MCMLicence.isLicensed(context)) {
            throw new UnlicencedException("The MyID SDK is not licensed for " + context.getPackageName());
        }
        this.context = context.getApplicationContext();
    }

    /**
     * Starts the provisioning workflow for the link; the callback hears its outcome.
     */
    public void provisionIdentityForExport(ProvisionLink link, IProvisionCallback callback) {
        synchronized (IdentityWallet.class) {
            provisionCallback = callback;
        }
        Uri uri = link.getUri();
        Intent intent = new Intent()
                .setClassName(context, WORKFLOW_ACTIVITY)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(START_MODE, MODE_PROVISION)
                .putExtra(PROVISION_FOR_EXPORT, true)
                .putExtra("url", "https://" + link.getServer() + uri.getPath());
        for (String name : uri.getQueryParameterNames()) {
            intent.putExtra(name, uri.getQueryParameter(name));
        }
        context.startActivity(intent);
    }

    /**
     * Reports the end of a provisioning workflow to the caller of
     * {@link #provisionIdentityForExport}; a successful one adds the identity it exported.
     */
    public static void onProvisionResult(ProvisionResponseCallback.ResponseStatus status, KeychainEntry exported) {
        IProvisionCallback callback;
        synchronized (IdentityWallet.class) {
            callback = provisionCallback;
            provisionCallback = null;
            if (status == ProvisionResponseCallback.ResponseStatus.Success && exported != null) {
                exportedIdentities.add(exported);
            }
        }
        if (callback == null) {
            return;
        }
        if (status == ProvisionResponseCallback.ResponseStatus.Success) {
            callback.onProvisionIdentitySuccess();
        } else {
            callback.onProvisionIdentityFail(new UnrecoverableErrorException("Provisioning ended: " + status, null));
        }
    }

    public List<KeychainEntry> exportKeychainContents() {
        synchronized (IdentityWallet.class) {
            return new ArrayList<>(exportedIdentities);
        }
    }

    public void removeIdentity() {
        synchronized (IdentityWallet.class) {
            exportedIdentities.clear();
        }
    }

    /**
     * Ends a running provisioning workflow as aborted by the user.
     */
    public void abort() {
        boolean running;
        synchronized (IdentityWallet.class) {
            running = provisionCallback != null;
        }
        if (running) {
            context.startActivity(new Intent()
                    .setClassName(context, WORKFLOW_ACTIVITY)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(START_MODE, MODE_USER_ABORT));
        }
    }
}
