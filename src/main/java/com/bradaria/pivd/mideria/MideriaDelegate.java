/*
 * Wraps one lazily created IdentityWallet behind a process-wide instance and reports provisioning
 * outcomes to the Handler given on first creation. provisionIdentity registers this object as the
 * wallet's callback. Success posts message 301. A failure reported by the wallet posts 302
 * carrying, under "MsgErrorString", text built from the exception. getKeychainEntries shares the
 * same wallet, and release aborts it and drops the instance so the next getInstance builds a fresh
 * one.
 */
package com.bradaria.pivd.mideria;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lanrilor.util.LanriLorLog;
import com.mideria.IProvisionCallback;
import com.mideria.IReturnHelpDone;
import com.mideria.myIDSecurityLibrary.IReturnUserPin;
import com.mideria.IdentityWallet;
import com.mideria.KeychainEntry;
import com.mideria.NetworkFailureException;
import com.mideria.PinPolicy;
import com.mideria.ProvisionLink;
import com.mideria.UnrecoverableErrorException;
import com.mideria.myIDSecurityLibrary.UnlicencedException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MideriaDelegate implements IProvisionCallback
{

    private static final String TAG = "MideriaDelegate";
    private static MideriaDelegate instance;

    /**
     * Held weakly so the singleton does not keep the context alive; if it has been collected,
     * get() yields null and that null is what a newly built wallet receives.
     */
    private WeakReference<Context> contextRef;
    private Handler handler;
    private IdentityWallet wallet;

    private MideriaDelegate(Context context, Handler handler) {
        contextRef = new WeakReference<>(context);
        this.handler = handler;
    }

    /**
     * Adds lines to the localized message only for non-empty fields, e.g. a network failure with
     * status 503 and code "E12" gives "msg\nHTTP status: 503\nDiagnostic code: E12"; a null
     * message is appended as the text "null".
     */
    private String buildErrorMessage(Exception e) {
        String baseMsg = e.getLocalizedMessage();
        StringBuilder sb = new StringBuilder();

        sb.append(baseMsg);
        if (e instanceof NetworkFailureException) {
            NetworkFailureException specMsg = (NetworkFailureException) e;
            if (specMsg.mHttpStatus != null && !specMsg.mHttpStatus.isEmpty()) {
                sb.append("\nHTTP status: ");
                sb.append(specMsg.mHttpStatus);
            }
            if (specMsg.mErrorCode != null && !specMsg.mErrorCode.isEmpty()) {
                sb.append("\nDiagnostic code: ");
                sb.append(specMsg.mErrorCode);
            }
        } else if (e instanceof UnrecoverableErrorException) {
            UnrecoverableErrorException specMsg = (UnrecoverableErrorException) e;
            if (specMsg.mErrorCode != null && !specMsg.mErrorCode.isEmpty()) {
                sb.append("\nDiagnostic code: ");
                sb.append(specMsg.mErrorCode);
            }
        }
        return sb.toString();
    }

    /**
     * The arguments matter only on the first call after start or after release; later calls return
     * the existing instance with its original context and handler.
     */
    public static MideriaDelegate getInstance(Context context, Handler handler) {
        if (instance == null) {
            instance = new MideriaDelegate(context, handler);
        }
        return instance;
    }

    //  Aborts the wallet and releases the current instance so a new one can be created
    public void release() {
        if (wallet != null) {
            wallet.abort();
        }
        // Only the static reference is cleared; callers still holding the old object can reach its
        // aborted wallet.
        instance = null;
    }

    public void removeIdentity() {
        // Does nothing until getKeychainEntries or provisionIdentity has created the wallet.
        if (wallet != null) {
            wallet.removeIdentity();
        }
    }

    public List<KeychainEntry> getKeychainEntries() {
        List<KeychainEntry> entries = null;
        try {
            if (wallet == null) {
                wallet = new IdentityWallet(contextRef.get());
            }
            entries = wallet.exportKeychainContents();
        } catch (UnlicencedException e) {
            //  Mideria SDK init was not successful
            LanriLorLog.error(TAG, "Mideria SDK init failed.", e);
            // A licensing failure yields an empty list rather than an exception.
            entries = new ArrayList<>();
        }
        return entries;
    }

    public void provisionIdentity(ProvisionLink link) {
        try {
            if (wallet == null) {
                wallet = new IdentityWallet(contextRef.get());
            }
            wallet.provisionIdentityForExport(link, this);
        } catch (UnlicencedException e) {
            //  Mideria SDK init was not successful
            LanriLorLog.error(TAG, "Mideria SDK init failed.", e);
            // This path posts 302 with no data bundle, so receivers cannot count on
            // "MsgErrorString" being present.
            handler.obtainMessage(302).sendToTarget();
        }
    }

    //region IProvisionCallback
    @Override
    public void onProvisionIdentityFail(Exception e) {
        LanriLorLog.error(TAG, "Credential Provision failed.", e);
        Message msg = handler.obtainMessage(302);
        Bundle errorBundle = new Bundle(1);
        errorBundle.putString("MsgErrorString", buildErrorMessage(e));
        msg.setData(errorBundle);
        msg.sendToTarget();
    }

    @Override
    public void onProvisionIdentityDisplayHelpDialog(IReturnHelpDone iReturnHelpDone) {

    }

    @Override
    public void onProvisionIdentityRequireSetUserPin(PinPolicy pinPolicy, IReturnUserPin iReturnUserPin) {
    }

    @Override
    public void onProvisionIdentitySuccess() {
        handler.obtainMessage(301).sendToTarget();
    }
    //endregion
}
