/*
 * Host-side callback object for a workflow: init and the key and certificate methods are native,
 * and most other methods here are empty or return null, 0 or false. Fields hold the values the
 * user supplies, such as logon name, answer, PIN data, selected option and last error. A
 * one-permit lock/unlock handshake runs on the object's own monitor. queueMessage turns integer
 * codes into WorkflowState posts on hostThread; after cancel, the next queueMessage posts eAbort
 * instead and clears the abort state.
 */
package com.mideria.mcm;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.mideria.diagnostics.Trace;
import com.mideria.logging.ApplicationFile;
import com.mideria.mcm_framework.R;
import com.mideria.se.ILogger;

import java.util.Collections;
import java.util.List;

@SuppressWarnings("unused")
public class HostApplication {
    /**
     * Volatile because cancel sets it without holding the monitor, while queueMessage reads it,
     * possibly on another thread.
     */
    protected volatile boolean aborted = false;
    /**
     * A single pending unlock: unlock sets it, lock consumes it and clearWorkflowAborted resets
     * it.
     */
    private boolean unlockPending = false;
    protected String logonName;
    protected String pinData;
    /**
     * Shared by setPin, setOTP, setAnswer and setRemoteUnlockPinData, so whichever ran last wins.
     */
    protected String answer;
    protected String lastError = "";
    protected int selectedOption;
    protected List<String> securityQuestions;
    protected byte[] mCertificateSerialization;
    protected byte[] mPrivateKeySerialization;
    /**
     * Must be set before queueMessage or getAppVersion is called, because both use it directly.
     */
    protected HostThread hostThread;
    protected Context context;
    protected ILogger logger;

    protected static String getAppName() {
        // Title string for the current workflow state
        return AppLifecycleDelegate.getStringForState(getWorkflowProperties().getState(), R.string.app_name);
    }

    protected static WorkflowProperties getWorkflowProperties() {
        return HostThreadWrapper.getInstance().getWorkflowProperties();
    }

    public static native boolean hasCarrierPrivateKey();

    public static native void setPrivateKeyAndCertificate(byte[] certificateSerialization, byte[] privateKeySerialization);

    public void localError(int result, String description, String file, String function, String location) {
    }

    public void localError(int result, String description) {
    }

    public void remoteError(int errorCode, String error, String remoteError, String exceptionType, String exceptionMessage, String jobId) {
    }

    public final native boolean init();

    public void provisionDeviceDone(String resourceGuid, String installGuid, String qrKeyId, String qrPin, boolean recoverable) {
    }

    /**
     * Blocks until unlock has been called, then consumes that one permit. An unlock made before
     * lock is not lost, but two unlocks before a single lock count as one. If interrupted, it
     * restores the interrupt flag and returns without consuming a permit.
     */
    public void lock() {
        synchronized (this) {
            try {
                while (!unlockPending) {
                    wait();
                }
                unlockPending = false;
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        }
    }

    public final synchronized void unlock() {
        unlockPending = true;
        // notify wakes a single waiter, which matches the single permit.
        notify();
    }

    public void abort(int result, String description) {
    }

    public void cardLayoutData(String baseUrl, String layout, String layoutKey) {
    }

    public synchronized void clearWorkflowAborted() {
        aborted = false;
        // Also drops any unlock not yet consumed, so a later lock waits for a new unlock.
        unlockPending = false;
    }

    public void startingRetries() {
    }

    public void updateRetryCount(int numRemaining, int numAttempts) {
    }

    public void endingRetries() {
    }

    public void done(int result, String url, String serverVersion, String localCAHash) {
    }

    public void showProgressView(Bundle bundle) {
    }

    public void showProgressView() {
    }

    public String loadFileContents(String subpath) {
        Trace.log("loadFileContents start");

        String result;

        result = new ApplicationFile(subpath).readFromFile();

        Trace.log("loadFileContents finish");

        return result;
    }

    public boolean saveFileContents(String subpath, String contents) {
        Trace.log("saveFileContents start");

        boolean result;

        result = new ApplicationFile(subpath).writeToFile(contents);

        Trace.log("saveFileContents finish: " + result);

        return result;
    }

    /**
     * message must be a valid WorkflowState ordinal: 0 posts the first declared constant, and a
     * value outside the range throws ArrayIndexOutOfBoundsException. After cancel, eAbort replaces
     * the requested state once and the aborted flag is cleared.
     */
    public void queueMessage(int message, String info) {
        if (aborted) {
            hostThread.postMessage(WorkflowState.eAbort, info);
            clearWorkflowAborted();
        } else {
            WorkflowState[] values = WorkflowState.values();
            hostThread.postMessage(values[message], info);
        }
    }

    /**
     * Follows the same rules as the two-argument form, with detail and extra passed through.
     */
    public void queueMessage(int message, String info, String detail, String extra) {
        if (aborted) {
            hostThread.postMessage(WorkflowState.eAbort, info, detail, extra);
            clearWorkflowAborted();
        } else {
            WorkflowState[] values = WorkflowState.values();
            hostThread.postMessage(values[message], info, detail, extra);
        }
    }

    public int displayPopup(String message, String title, String[] buttons) {
        return 0;
    }

    public String promptForLogonName() {
        return null;
    }

    public String promptForRetryOTP(int attemptNum) {
        return null;
    }

    public boolean retryOtpSupported() {
        return false;
    }

    public String promptForUserPin(int maximalLen, boolean isWeak) {
        return null;
    }

    public String promptForNewUserPinConfirm() {
        return null;
    }

    public String promptForNewUserPinWithConfirmAndPolicy(String formatPinGuidance, String formatPinError, String enterNewPinGuidance, String noSpacePinGuidance, String retryPin, int maximalLen, int minimalLen, String pattern) {
        return null;
    }

    public String getSecurityAnswer(int i) {
        return null;
    }

    public int promptForPassPhrases(String caption, String[] questions, String[] answers) {
        return 0;
    }

    public String getAnswerToQuestion(String question, String language, String caption) {
        return null;
    }

    public void setLogonName(String newUsername) {
        logonName = newUsername;
    }

    public void setPin(String newPin) {
        answer = newPin;
    }

    public void setRemoteUnlockPinData(String newAnswer, String newPinData) {
        answer = newAnswer;
        pinData = newPinData;
    }

    public void clearRemoteUnlockPinData() {
        // Sets lastError to null rather than the initial empty string, so getLastError can return
        // null afterwards.
        setLastError(null);
        pinData = "";
    }

    public void setOTP(String newAnswer) {
        answer = newAnswer;
    }

    public void setAnswer(String newAnswer) {
        answer = newAnswer;
    }

    protected String getMobileDeviceIdentifier() {
        return getWorkflowProperties().getCarrierId();
    }

    public int promptForSelectOption(String title, String question, String language, String[] descriptions, String[] aliases, String[] filters) {
        return 0;
    }

    public void setSecurityQuestions(String[] questions) {
        // Appends to the existing list, which must already be non-null; earlier questions are
        // kept.
        Collections.addAll(securityQuestions, questions);
    }

    public void setSelectedOption(int index) {
        selectedOption = index;
    }

    public void displayDialog(String title, String info) {
    }

    public void displayErrorDialog(String title, String info) {
    }

    public void showExDialog(String title, String info, String detail, int type) {
    }

    public void pause(int v) {
    }

    public String remotePinUnlock(String challenge, String reference) {
        return null;
    }

    public void setLastError(String lastError) {
        this.lastError = lastError;
    }

    public String getLastError() {
        return lastError;
    }

    public String getDeviceModel() {
        // Gives the model, then the manufacturer, separated by a comma.
        return Build.MODEL + ", " + Build.MANUFACTURER;
    }

    public String getOSversion() {
        return "Android " + Build.VERSION.RELEASE;
    }

    public String getAppVersion() {
        return this.hostThread.getAppVersion();
    }

    public void cancel() {
        // Only marks the workflow as aborted; the effect shows at the next queueMessage call.
        aborted = true;
    }

    public void removeCardLayouts(String baseUrl, String layout) {
    }
}
