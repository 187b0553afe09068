package com.mideria.mcm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import com.mideria.ChangePinCallback;
import com.mideria.CollectUpdatesResponseCallback;
import com.mideria.EnableFingerprintResponseCallback;
import com.mideria.IdentityWallet;
import com.mideria.ProvisionResponseCallback;
import com.mideria.UnlockResponseCallback;
import com.mideria.i18n.TranslateHelper;
import com.mideria.mcm_framework.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the workflow screens: reaches the workflow's host thread, hands the user's input back
 * to the waiting host (notifyInputReady, resumeHostThread), cancels the step on request, starts the
 * engine's requests, and reports the outcome of a workflow to whoever started it.
 */
public class BaseActivity extends Activity {
    public static final String TITLE_KEY = "title";
    public static final String MESSAGE_KEY = "message";
    public static final String EXTRA_TITLE = TITLE_KEY;
    public static final String EXTRA_MESSAGE = MESSAGE_KEY;
    static final String EXTRA_COLLECT_UPDATES_PARAM = "com.mideria.mcm.WorkflowControlActivity.intentExtraCollectUpdatesParam1";

    private static volatile boolean launchPending;
    private static UnlockResponseCallback unlockCallback;
    private static CollectUpdatesResponseCallback collectUpdatesCallback;
    private static ChangePinCallback changePinCallback;
    private static EnableFingerprintResponseCallback enableFingerprintCallback;

    private final List<Dialog> dialogs = new ArrayList<>();

    /** Called by the host before it opens a workflow screen. */
    public static void prepareActivityLaunch() {
        launchPending = true;
    }

    public static void setResponseCallbacks(UnlockResponseCallback unlock, CollectUpdatesResponseCallback collectUpdates,
                                            ChangePinCallback changePin, EnableFingerprintResponseCallback enableFingerprint) {
        unlockCallback = unlock;
        collectUpdatesCallback = collectUpdates;
        changePinCallback = changePin;
        enableFingerprintCallback = enableFingerprint;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        launchPending = false;
    }

    @Override
    protected void onDestroy() {
        for (Dialog dialog : dialogs) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        dialogs.clear();
        super.onDestroy();
    }

    protected void trackDialog(Dialog dialog) {
        dialogs.add(dialog);
    }

    /** The log of the running workflow's host. */
    protected com.mideria.se.ILogger getLogger() {
        return HostThreadWrapper.getInstance().getHost().logger;
    }

    public HostThread getHostThread() {
        return HostThreadWrapper.getInstance().getThread();
    }

    /** The input for the current step is set: the waiting host goes on. */
    protected void notifyInputReady() {
        HostThread hostThread = getHostThread();
        if (hostThread != null) {
            hostThread.unlock();
        }
        finish();
    }

    protected void resumeHostThread() {
        notifyInputReady();
    }

    /** Ends the current step as aborted by the user. */
    public void cancelInstall() {
        HostThread hostThread = getHostThread();
        if (hostThread != null) {
            hostThread.getWorkflowState().cancel();
        }
        onUserAborted();
        finish();
    }

    /** The user aborted the workflow; screens that report an outcome report it here. */
    protected void onUserAborted() {
    }

    /**
     * Cancels the step, asking first with the translated prompt when {@code confirm} is set.
     */
    protected void confirmCancel(String promptId, boolean confirm) {
        if (!confirm) {
            cancelInstall();
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(TranslateHelper.translateWithDefault(getHostThread(), promptId, R.string.default_cancel_prompt))
                .setPositiveButton(TranslateHelper.translateWithDefault(getHostThread(), "891508", R.string.btn_yes),
                        (d, which) -> cancelInstall())
                .setNegativeButton(TranslateHelper.translateWithDefault(getHostThread(), "891509", R.string.btn_no), null)
                .show();
        trackDialog(dialog);
    }

    protected void confirmCancelOnBack(String promptId, boolean confirm) {
        confirmCancel(promptId, confirm);
    }

    protected void cancelFromBack(String promptId, boolean confirm) {
        confirmCancel(promptId, confirm);
    }

    protected void cancelFromButton(String promptId, boolean confirm) {
        confirmCancel(promptId, confirm);
    }

    protected void cancelFromBackKey(String promptId, boolean confirm) {
        confirmCancel(promptId, confirm);
    }

    protected void cancelFromMenuButton(String promptId, boolean confirm) {
        confirmCancel(promptId, confirm);
    }

    /** The host application's main screen. */
    protected Intent getMenuIntent() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).setPackage(getPackageName());
        }
        return intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /** The workflow is over: this screen closes and the workflow state is done. */
    protected void finishWorkflow() {
        HostThreadWrapper.getInstance().getWorkflowProperties().setState(WorkflowState.eDone);
        finish();
    }

    /**
     * Waits for the engine to be ready for the request, then the result comes back to
     * onActivityResult with the request code.
     */
    protected void startRequest(int requestCode) {
        startActivityForResult(new Intent(this, com.mideria.dialog.WaitingForValidClientActivity.class), requestCode);
    }

    protected void startRequestWithParam(int requestCode, String parameter) {
        startActivityForResult(new Intent(this, com.mideria.dialog.WaitingForValidClientActivity.class)
                .putExtra(EXTRA_COLLECT_UPDATES_PARAM, parameter), requestCode);
    }

    protected void notifyProvisionResult(ProvisionResponseCallback.ResponseStatus status) {
        IdentityWallet.onProvisionResult(status, null);
    }

    protected void notifyUnlockResult(UnlockResponseCallback.ResponseStatus status) {
        sendUnlockResponse(status);
    }

    protected void notifyCollectUpdatesResult(CollectUpdatesResponseCallback.ResponseStatus status) {
        CollectUpdatesResponseCallback callback = collectUpdatesCallback;
        if (callback != null) {
            callback.onResponse(status);
        }
    }

    protected void sendUnlockResponse(UnlockResponseCallback.ResponseStatus status) {
        UnlockResponseCallback callback = unlockCallback;
        if (callback != null) {
            callback.onResponse(status);
        }
    }

    protected void sendChangePinResponse(ChangePinCallback.ResponseStatus status) {
        ChangePinCallback callback = changePinCallback;
        if (callback != null) {
            callback.onResponse(status);
        }
    }

    protected void sendEnableFingerprintResponse(EnableFingerprintResponseCallback.ResponseStatus status) {
        EnableFingerprintResponseCallback callback = enableFingerprintCallback;
        if (callback != null) {
            callback.onResponse(status);
        }
    }
}
