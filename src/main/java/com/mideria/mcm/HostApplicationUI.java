/*
 * Connects the workflow's host callbacks to Android screens and popups. Each prompt fills a
 * Bundle, starts a dialog activity, and usually parks the calling thread in lock() until the
 * screen releases it. It then reads the inherited fields answer, selectedOption, securityQuestions
 * and aborted. Error and completion callbacks build their extras the same way but return without
 * waiting. Retry callbacks go through LocalBroadcastManager. The waiting callbacks must not run on
 * the main thread, because the popup clicks and the visibility broadcast that end their waits are
 * handled on the main looper.
 */
package com.mideria.mcm;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mideria.dialog.AlertDialogActivity;
import com.mideria.dialog.CompleteActivity;
import com.mideria.dialog.ErrorActivity;
import com.mideria.dialog.NewPinActivity;
import com.mideria.dialog.PinActivity;
import com.mideria.dialog.ProcessingActivity;
import com.mideria.dialog.ProvisionDeviceOTPActivity;
import com.mideria.dialog.QuestionActivity;
import com.mideria.dialog.RemoteUnlockActivity;
import com.mideria.dialog.RetryingNetworkConnectionActivity;
import com.mideria.dialog.SecurityQuestionsActivity;
import com.mideria.dialog.SelectMultiOptionActivity;
import com.mideria.i18n.TranslateHelper;
import com.mideria.mcm_framework.R;
import com.mideria.se.ILogger;
import com.mideria.util.DebugLog;
import com.mideria.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Almost every screen-starting callback calls BaseActivity.prepareActivityLaunch() right before
 * context.startActivity. Keep that order when adding a new screen.
 */
public final class HostApplicationUI extends HostApplication {
  
  /**
   * Lets one thread block until a single broadcast arrives. The flag and the condition are guarded
   * by the same lock, so a signal that comes early is not lost.
   */
  private static class RetryVisibleWaiter extends BroadcastReceiver {
    private Lock mLock = new ReentrantLock();
    private Condition mCondition = mLock.newCondition();
    /**
     * Stays true once set; the object is single-use, and startingRetries creates a fresh one for
     * each retry session.
     */
    private boolean mVisible = false;

    public RetryVisibleWaiter() {}

    
    /**
     * Returns at once if the broadcast already arrived, because the flag is then true and the loop
     * never waits. The while loop also re-checks the flag after spurious wakeups. On interruption
     * the wait ends and the method returns even if mVisible is still false.
     */
    public void awaitVisible() {
      mLock.lock();
      try {
        while (!mVisible) {
          mCondition.await();
        }
      } catch (InterruptedException e) {

      } finally {
        mLock.unlock();
      }
    }
    
    /**
     * LocalBroadcastManager delivers this on the main looper, so the thread blocked in
     * awaitVisible must be a different thread.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      mLock.lock();
      try {
        mVisible = true;
        mCondition.signal();
      } finally {
        mLock.unlock();
      }
    }
  }
  
  /**
   * hostThread, logger and context are inherited fields. Every prompt and error method uses them
   * for translation, logging and starting activities.
   */
  public HostApplicationUI(HostThread hostThread, ILogger logger, Context context) {
    super();
    
    this.hostThread = hostThread;
    this.logger = logger;
    this.context = context;    
    
    // Starts empty. promptForPassPhrases clears it before each security-question screen, and
    // getSecurityAnswer reads from it.
    this.securityQuestions = new ArrayList<String>();
  }
  
  /**
   * Builds the intent for CompleteActivity but does not start it; provisionDeviceDone does that.
   */
  private Intent createCompleteIntent(final String captionText) {
    Intent completeIntent = new Intent(context, CompleteActivity.class)
    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

    completeIntent.putExtra("CaptionText", captionText);

    WorkflowState workflowState = HostApplication.getWorkflowProperties().getState();
    
    // Only provision, get-jobs and the two PIN-unlock states add a WorkflowType. Any other state
    // leaves the extra absent.
    if (workflowState == WorkflowState.eProvisionDevice) {
      completeIntent.putExtra("WorkflowType", "WorkflowTypeProvisionDone");
    }
    else if (workflowState == WorkflowState.eGetJobs) {
      completeIntent.putExtra("WorkflowType", "WorkflowTypeRenewalDone");
    }
    else if ((workflowState == WorkflowState.ePinUnblock) || (workflowState == WorkflowState.eRemotePinUnlock)) {
      completeIntent.putExtra("WorkflowType", "WorkflowTypePinUnlockDone");        
    }

    PrivateKey privKey = null;
    X509Certificate cert = null;

    // A null or zero-length serialization skips deserialization. The matching extra is then
    // omitted.
    if ((mPrivateKeySerialization != null) && (mPrivateKeySerialization.length != 0)) {
      privKey = (PrivateKey)inflateObject(mPrivateKeySerialization);
    }

    if ((mCertificateSerialization != null) && (mCertificateSerialization.length != 0)) {
      cert = (X509Certificate)inflateObject(mCertificateSerialization);
    }

    // inflateObject returns null when deserialization fails, so a bad blob simply drops that extra
    // instead of failing the completion screen.
    if (privKey != null) {
      completeIntent.putExtra("com.mideria.mcm.EXTRA_IA_WIFI_PRIVATE_KEY", privKey);
    }

    if (cert != null) {
      completeIntent.putExtra("com.mideria.mcm.EXTRA_IA_WIFI_CERTIFICATE", cert);
    }    
    
    return completeIntent;
  }
  
  /**
   * All four arguments are dereferenced, so none may be null; errorMessage is read only when the
   * translated code is empty. The caption is chosen in steps, and a later step overrides an
   * earlier one.
   */
  private Bundle buildErrorBundle(final String errorMessage, final String errorCode, final String httpStatus, final String diagnosticCode) {    
    String captionText;
    String errorText = errorMessage;
    
    // Example: httpStatus "503" first selects the server-busy caption. The same status later sets
    // errorTitle to null.
    if (httpStatus.contentEquals("503")) {
      captionText = TranslateHelper.translateWithDefault(hostThread, "2000041", R.string.server_busy_try_later);
    }
    else {
      captionText = TranslateHelper.translateWithDefault(hostThread, "891331", R.string.myid_contact_admin);
    }

    // Error code 891362 replaces whichever caption the HTTP status chose.
    if (errorCode.equalsIgnoreCase("891362")) {
      captionText = TranslateHelper.translateWithDefault(hostThread, "891363", R.string.myid_contact_admin);
    }

    // The title falls back in order: translated errorCode, then the raw errorMessage, then the
    // default local-error string if both are empty.
    String errorTitle = TranslateHelper.translate(hostThread, errorCode);
    if (errorTitle.isEmpty()) {
      if (errorText.isEmpty()){
         errorTitle = TranslateHelper.translateWithDefault(hostThread, errorCode, R.string.myid_local_error);
      } else {
         errorTitle = errorText;
      }
    }
    
    // A 503 clears the title even after the fallbacks above, so the busy screen shows only its
    // caption.
    if (httpStatus.contentEquals("503")) {
      errorTitle = null;
    }

    // Checked last, so the device-time caption wins over the 503 and 891362 captions. Example:
    // status "503" with diagnostic "IA17018" yields the device-time caption and a null errorText.
    if (diagnosticCode.equalsIgnoreCase("IA17018") || diagnosticCode.equalsIgnoreCase("IA17019")) {
      captionText = TranslateHelper.translateWithDefault(hostThread, "2000003", R.string.check_device_time);        
    }
    
    Bundle bundle = new Bundle();
    bundle.putString("errorText", errorTitle);
    bundle.putString("CaptionText", captionText);
    bundle.putString("HttpStatus", httpStatus);
    bundle.putString("DiagnosticCode", diagnosticCode);
    // The key text "RetryVisbility" is shared with buildRemoteErrorBundle. Both must keep the same
    // spelling for the value to be found under one key.
    bundle.putBoolean("RetryVisbility", HostApplication.getWorkflowProperties().isRetryVisible());
    
    return bundle;
  }
  
  /**
   * Unlike buildErrorBundle, this uses no HTTP-status or diagnostic-specific caption. The caption
   * is always the contact-administrator text.
   */
  private Bundle buildRemoteErrorBundle(final String operation, final String exceptionMessage, final String errorCode, final String httpStatus, final String diagnosticCode) {
    String errorText;
    
    String resolvedErrorCode = errorCode;    
    
    // Remote code 90200052 is looked up as 891315 in both the delegate and the translation table.
    if (errorCode.equals("90200052")) {
      resolvedErrorCode = "891315";
    }
    
    // The message is taken from the first source that yields text: the delegate's message for the
    // current state and operation, then the translated code, then the exception message itself.
    String remoteErrorMsg = AppLifecycleDelegate.getRemoteErrorMessage(HostApplication.getWorkflowProperties().getState(), operation, exceptionMessage, resolvedErrorCode);
    if (remoteErrorMsg != null && !remoteErrorMsg.isEmpty()) {
      errorText = remoteErrorMsg;
    }
    else {
      errorText = TranslateHelper.translate(hostThread, resolvedErrorCode);
      if (errorText.isEmpty()){
         errorText = exceptionMessage;
      }
    }

    String captionText = TranslateHelper.translateWithDefault(hostThread, "881016", R.string.contact_your_administrator);
    
    Bundle bundle = new Bundle();
    bundle.putString("CaptionText", captionText);
    bundle.putString("errorText", errorText);
    bundle.putString("HttpStatus", httpStatus);
    bundle.putString("DiagnosticCode", diagnosticCode);
    bundle.putBoolean("RetryVisbility", HostApplication.getWorkflowProperties().isRetryVisible());
           
    return bundle;    
  }
  
  /**
   * Deserializes one object from a Java-serialized byte array. Any failure is logged and yields
   * null.
   */
  private Object inflateObject(final byte[] serialization) {
    Object result = null;

    try {
      ByteArrayInputStream byteStream = new ByteArrayInputStream(serialization);
      ObjectInputStream ois = new ObjectInputStream(byteStream);

      result = ois.readObject();
    }
    catch (Exception e) {
      // The class is compared exactly, so a subclass of ClassNotFoundException takes the generic
      // logging branch.
      if (e.getClass() == ClassNotFoundException.class) {
        DebugLog.error("inflateObjectFromSerialization throws ClassNotFoundException");
      }
      else {
        DebugLog.error("inflateObjectFromSerialization throws exception: " + e.toString());
      }
    }

    return result;
  }
  
  /**
   * Opens the remote-unlock screen and blocks. It returns whatever answer holds when lock()
   * returns, or null if the workflow was already aborted.
   */
  private String runRemotePinUnlock(final String serialNumber, final String unlockChallenge) { 
 
    String workflowName = getAppName();
    
    DebugLog.debug("promptRemotePinUnlock start");
    
    // answer is cleared first, so a value left over from an earlier prompt is never returned.
    answer = null;
    
    if (aborted) {
      answer = null;
      DebugLog.debug("promptRemotePinUnlock aborted");
    }
    else {
      Bundle bundle = new Bundle();
      bundle.putString("workflowTitle", workflowName);
      bundle.putString("serialNumber", serialNumber);
      bundle.putString("unlockChallenge", unlockChallenge);
      // Passes the error from the previous attempt and the current pinData so the screen can show
      // why the last try failed.
      bundle.putString("lastError", getLastError());
      bundle.putString("remoteUnlockPinAttempt", pinData);
      
      BaseActivity.prepareActivityLaunch();  

      Intent intent = new Intent(context, RemoteUnlockActivity.class)
      .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
      .putExtras(bundle);
      context.startActivity(intent);
      
      // Blocks this thread until the screen releases it through unlock().
      lock();

      // The error is cleared only after the screen has consumed it, so the next remote-unlock
      // bundle does not repeat it.
      setLastError(null);
      
      // Host logging records a null or empty answer as the text "null" with result -1. Otherwise
      // it writes the answer through writeLogSecret with result 0.
      if (StringUtils.isNullOrEmpty(answer)) {
        if (logger.hostLogging()) {
          logger.writeLog("::REMOTE_PIN_UNBLOCK::");
          logger.writeLog("null");
          logger.writeLog("::END::" + (-1));
        }
      }
      else {
        if (logger.hostLogging()) {
          logger.writeLog("::REMOTE_PIN_UNBLOCK::");
          logger.writeLogSecret(answer);
          logger.writeLog("::END::" + (0));
        }
      }
      
      DebugLog.debug("promptRemotePinUnlock finish");
    }
    
    return answer;
  }
  
  /**
   * Does not wait and does not set aborted. It only brings WorkflowControlActivity forward in
   * start mode 5.
   */
  @Override
  public void abort(int reason, final String errorMessage) {
    DebugLog.debug("Abort start");
    
    BaseActivity.prepareActivityLaunch();

    // CLEAR_TOP finishes any activities above an existing WorkflowControlActivity, and SINGLE_TOP
    // reuses that instance instead of creating a new one.
    Intent intent = new Intent(context, WorkflowControlActivity.class)
    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
              Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("com.mideria.mcm.WorkflowControlActivity.StartMode", 5);
    context.startActivity(intent);
    
    DebugLog.debug("Abort finish");
  }

  @Override
  public void cardLayoutData(final String cardLayoutData, final String cardLayoutId, final String md5) {
    DebugLog.debug("cardLayouts start");
 
    // Only the length is logged; the layout data is neither stored nor displayed.
    DebugLog.debugValue("cardLayout", cardLayoutData.length());
    
    DebugLog.debug("cardLayouts finish");
  }

  @Override
  public void displayDialog(final String title, final String message) {
    Log.wtf("com.mideria.mcm", "Using obsolete function displayDialog with title " + title + ", message " + message);
  }
  
  /**
   * Shows an AlertDialogActivity with the given title and message, then blocks in lock() until
   * that screen releases the thread.
   */
  @Override
  public void displayErrorDialog(final String title, final String message) {
    Bundle bundle = new Bundle();
    bundle.putString(BaseActivity.TITLE_KEY, title);
    bundle.putString(BaseActivity.MESSAGE_KEY, message);
    
    BaseActivity.prepareActivityLaunch();    
    
    Intent intent = new Intent(context, AlertDialogActivity.class)
    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
    .putExtras(bundle);
    context.startActivity(intent);
    
    lock();    
  }
  
  /**
   * Built on the main looper by displayPopup because an AlertDialog has to be created and shown on
   * the UI thread. The button listeners are what end displayPopup's wait.
   */
  private class AlertDialogRunnable implements Runnable {

    private String title;
    private String message;
    private String positiveLabel;
    private String negativeLabel;
    
    public AlertDialogRunnable(final String aTitle, final String aMessage, final String aPositive, final String aNegative) {
      title = aTitle;
      message = aMessage;
      positiveLabel = aPositive;
      negativeLabel = aNegative;
    }
    
    /**
     * Both buttons are always set before show(), so both getButton calls below return real
     * buttons.
     */
    @Override
    public void run() {
      AlertDialog alertDialog = new AlertDialog.Builder(context)
              .setTitle(title)            
              .setMessage(message)
              .setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                  selectedOption = 0;
                  // Record the choice and release the workflow thread waiting in displayPopup.
                  unlock();
                }
              })
              .setNegativeButton(negativeLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                  selectedOption = 1;
                  // Record the choice and release the workflow thread waiting in displayPopup.
                  unlock();
                }
              })
              .show();

      // Centre the message and title text of the system dialog.
      TextView textView = (TextView)alertDialog.findViewById(context.getResources().getIdentifier(BaseActivity.MESSAGE_KEY, "id", "android"));
      if (textView != null)  {
        textView.setGravity(Gravity.CENTER);
      }

      // getIdentifier returns 0 when the framework has no id with that name. findViewById then
      // gives null, hence the null checks on both lookups.
      textView = (TextView)alertDialog.findViewById(context.getResources().getIdentifier(BaseActivity.TITLE_KEY, "id", "android"));
      if (textView != null) {
        textView.setGravity(Gravity.CENTER);
      }

      // The content descriptions repeat the visible labels so accessibility services read the same
      // text.
      Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
      button.setContentDescription(positiveLabel);
      button = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
      button.setContentDescription(negativeLabel);

    }
    
  }
  
  // Shows a two-button popup and blocks until one is chosen.
  // Returns 0 for the positive button and 1 for the negative one.
  @Override
  public int displayPopup(final String caption, final String message, final String[] popupOptions) {
    
    // The caption and message are translation keys. A key with no translation falls back to the
    // cancel strings.
    String titleTranslation = TranslateHelper.translateWithDefault(hostThread, caption, R.string.btn_cancel);
    String messageTranslation = TranslateHelper.translateWithDefault(hostThread, message, R.string.default_cancel_prompt);
    String positiveButtonTranslatton = "Now";
    String negativeButtonTranslation = "Later";
    
    // Missing options keep the literal defaults. Example: options {"k"} gives a translated
    // positive label and the negative label "Later"; an empty array keeps "Now" and "Later".
    if (popupOptions.length > 0) {
      positiveButtonTranslatton = TranslateHelper.translateWithDefault(hostThread, popupOptions[0], R.string.btn_yes);
    }
    if (popupOptions.length > 1) {
      negativeButtonTranslation = TranslateHelper.translateWithDefault(hostThread, popupOptions[1], R.string.btn_no);
    }
    
    BaseActivity.prepareActivityLaunch();
    
    // The dialog is posted rather than built here, because this method runs on the workflow thread
    // and then blocks.
    Handler handler = new Handler(Looper.getMainLooper());
    handler.post(new AlertDialogRunnable(titleTranslation, messageTranslation, positiveButtonTranslatton, negativeButtonTranslation));
     
    // -1 means no button yet; it is what returns if the wait ends before either listener runs.
    selectedOption = -1;
    
    lock();
    
    // Caption 891367 with the positive button also starts WorkflowControlActivity in start mode 13
    // before returning 0.
    if (caption.equals("891367") && selectedOption == 0) {
      final Intent intent = new Intent(context, WorkflowControlActivity.class);
      intent.putExtra("com.mideria.mcm.WorkflowControlActivity.StartMode", 13);
      context.startActivity(intent);

      return 0;
    }

    return selectedOption;
  }

  @Override
  public void done(int workflowState, final String caption, final String message, final String payload) {
    DebugLog.debug("done start");

    Log.wtf("com.mideria.mcm", "Using obsolete function done with state " + workflowState + ", caption " + caption + ", msg " + message + ", payload" + payload);
    
    DebugLog.debug("done finish");
  }
  
  /**
   * Returns without waiting. If a ProcessingActivity is already in the task, CLEAR_TOP finishes
   * the activities above it, such as the retry screen, and reuses it.
   */
  @Override
  public void endingRetries() {
    BaseActivity.prepareActivityLaunch();
    
    Intent intent = new Intent(context, ProcessingActivity.class)
    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
              Intent.FLAG_ACTIVITY_CLEAR_TOP);
    context.startActivity(intent);
  }

  /**
   * Question keys 890050 and 890051, matched case-insensitively, return the thread's preset
   * answers without showing any screen. Every other key opens QuestionActivity and blocks.
   */
  @Override
  public String getAnswerToQuestion(final String question, final String workFlowName, final String groupName) {
    DebugLog.debug("getAnswerToQuestion start");

    if (aborted) {
      answer = null;
      DebugLog.debug("getAnswerToQuestion aborted");
    }
    else {
      
      if (question.equalsIgnoreCase("890050")) {
          answer = hostThread.getPresetAnswer();
      }
      else if (question.equalsIgnoreCase("890051")) {
          answer = hostThread.getAlternatePresetAnswer();
      }
      else {
          String questionString = TranslateHelper.translate(hostThread, question);
          
          String appName = getAppName();
          Bundle bundle = new Bundle();
          bundle.putString("title", appName);
          bundle.putString("question", questionString);
          bundle.putString("type", groupName);
          
          BaseActivity.prepareActivityLaunch();  

          Intent intent = new Intent(context, QuestionActivity.class)
          .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
          .putExtras(bundle);
          context.startActivity(intent);

          // Cleared just before waiting, so only a value set during the wait can be returned.
          answer = null;
          lock();

          if (aborted) {
            answer = null;
            DebugLog.debug("getAnswerToQuestion aborted");
           
            return answer;
          }
       }

      // Reached both for preset answers and after a completed screen. An empty or null answer is
      // logged with result -1.
      if (logger.hostLogging()) {
        int result = 0;

        if (StringUtils.isNullOrEmpty(answer)){
          result = -1;
        }

        logger.writeLog("::ANSWER TO QUESTION::");
        logger.writeLogSecret(answer);

        logger.writeLog("::END::" + result);
      }

      DebugLog.debug("getAnswerToQuestion finish");      
    }

    return answer;
  }

  /**
   * Reads by position from securityQuestions. An index outside the list throws
   * IndexOutOfBoundsException.
   */
  @Override
  public String getSecurityAnswer(final int index) {
    return securityQuestions.get(index);
  }

  @Override
  public void localError(int errorCode, final String errorMessage) {
    DebugLog.debug("localError start");
  
    // The bare localError passes empty strings for code, HTTP status and diagnostic, so none of
    // the special 503, 891362 or IA17018/IA17019 captions apply.
    Bundle bundle = buildErrorBundle(errorMessage, "", "", "");
    
    BaseActivity.prepareActivityLaunch();  
  
    Intent intent = new Intent(context, ErrorActivity.class)
    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
    .putExtras(bundle);
    context.startActivity(intent);
  
    DebugLog.debug("localError finish");
  }
  
  @Override
  public void localError(int errorCode, final String errorMessage, final String deviceId, final String httpStatus, final String diagnosticCode) {
    DebugLog.debug("localError start");

    // This compares contents, so any empty string skips the screen. deviceId is passed to
    // buildErrorBundle in the errorCode position.
    if (!"".equals(deviceId)){
      Bundle bundle = buildErrorBundle(errorMessage, deviceId, httpStatus, diagnosticCode);
    
      BaseActivity.prepareActivityLaunch();  
    
      Intent intent = new Intent(context, ErrorActivity.class)
      .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
      .putExtras(bundle);
      context.startActivity(intent);
    }

    DebugLog.debug("localError finish");
  }

  /**
   * Blocks the calling thread. An interrupt ends the sleep early, and the stack trace is printed
   * instead of rethrowing.
   */
  @Override
  public void pause(int milliseconds) {
    try{
      Thread.sleep(milliseconds);
    }
    catch(InterruptedException e){
      e.printStackTrace();
    }
  }

  @Override
  public String promptForLogonName() {
    DebugLog.debug("promptForLogonName start");

    logonName = null;

    DebugLog.debug("promptForLogonName aborted");
    
    return this.logonName;
  }

  @Override
  public String promptForNewUserPinConfirm() {
    DebugLog.debug("promptForNewUserPinConfirm is deprecated no implemention");
      
    return null;
  }

  /**
   * The five labels come from fixed translation keys. The policy arguments pass through unchanged
   * under their own bundle keys, with pinByteLen as minLengthPolicy and maxPinByteLen as
   * maxLengthPolicy.
   */
  @Override
  public String promptForNewUserPinWithConfirmAndPolicy(final String lowerKey, final String upperKey, final String numberKey, final String symbolKey, final String allowedSymbols, final int pinByteLen, final int maxPinByteLen, String policyAsXml) {
    DebugLog.debug("promptForNewUserPinWithConfirmAndPolicy start");

    if (aborted) {
      answer = null;
      DebugLog.debug("promptForNewUserPinWithConfirmAndPolicy aborted");
    }
    else {
      String appName = getAppName();
      String newPinLabel = TranslateHelper.translate(hostThread, "891021");
      String pinPolicyRequirements = TranslateHelper.translate(hostThread, "9000631");
      String newPinPrompt = TranslateHelper.translate(hostThread, "891020");
      String confirmPinPrompt = TranslateHelper.translate(hostThread, "891022");
      String showLabel = TranslateHelper.translate(hostThread, "883010");
      
      answer = "";
      
      Bundle bundle = new Bundle();
      bundle.putString("title", appName);
      bundle.putString("newPinText", newPinLabel);
      bundle.putString("pinPolicyRequirementsText", pinPolicyRequirements);
      bundle.putString("newPinPrompt", newPinPrompt);
      bundle.putString("confirmPinPrompt", confirmPinPrompt);
      bundle.putString("showPinText", showLabel);
      bundle.putString("lowerPolicy", lowerKey);
      bundle.putString("upperPolicy", upperKey);
      bundle.putString("numberPolicy", numberKey);
      bundle.putString("symbolPolicy", symbolKey);
      bundle.putString("allowedSymbolsPolicy", allowedSymbols);
      bundle.putInt("minLengthPolicy", pinByteLen);
      bundle.putInt("maxLengthPolicy", maxPinByteLen);
      bundle.putString("policyXML", policyAsXml);
      
      BaseActivity.prepareActivityLaunch();  

      Intent intent = new Intent(context, NewPinActivity.class)
      .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
      .putExtras(bundle);
      context.startActivity(intent);

      // Reset to null after the screen is started. The returned PIN is whatever answer holds when
      // lock() returns.
      answer = null;
      
      lock();

      if (aborted) {
        answer = null;
        DebugLog.debug("promptForNewUserPinWithConfirmAndPolicy aborted");
      }
      else {
        // The PIN is written only through writeLogSecret, and the result code logged here is
        // always 0.
        if (logger.hostLogging()) {
          int result = 0;

          logger.writeLog("::PIN Confirm::");
          logger.writeLogSecret(answer);
          logger.writeLog("::END::" + result);
        }

        DebugLog.debug("promptForNewUserPinWithConfirmAndPolicy finish");
      }
    }
    
    return answer;
  }

  /**
   * Returns 0 after the screen completes, or -1 if aborted before or during the wait. Answers are
   * not returned directly; they are read from securityQuestions.
   */
  @Override
  public int promptForPassPhrases(final String title, final String[] questions, final String[] keys) {
    DebugLog.debug("promptForPassPhrases start");

    if (aborted) {
      DebugLog.debug("promptForPassPhrases aborted");
      
      return -1;
    }

    // Replaces entries of the caller's questions array in place. A key is used only when it is
    // non-empty, not "0", and has translated text. keys must be at least as long as questions,
    // since the loop indexes keys by the questions length.
    if (keys != null) {
      int size = questions.length;

      for(int index = 0; index < size; ++index) {
        String key = keys[index];

        if (key.isEmpty() || key.equals("0") == true) {
          continue;
        }

        String question =  TranslateHelper.translate(hostThread, key);

        if (StringUtils.hasText(question)){
          questions[index] = question;
        }
      }
    }
    
    // Emptied before the screen opens, so answers from an earlier round cannot leak into this one.
    this.securityQuestions.clear();
    
    BaseActivity.prepareActivityLaunch();
    
    Intent intent = new Intent(context, SecurityQuestionsActivity.class);
    intent.putExtra("title", title);
    intent.putExtra("questions", questions);
    context.startActivity(intent);
    
    lock();

    if (aborted){
      DebugLog.debug("promptForPassPhrases aborted");

      return -1;
    }

    if (logger.hostLogging()) {
      int result = 0;

      logger.writeLog("::PASS PHRASE::");

      // Only the first two answers are logged, and only when at least two exist.
      if (this.securityQuestions.size() >= 2) {
        logger.writeLogSecret(this.securityQuestions.get(0));
        logger.writeLogSecret(this.securityQuestions.get(1));
      }

      logger.writeLog("::END::" + result);
    }

    DebugLog.debug("promptForPassPhrases finish");
    
    return 0;
  }

  /**
   * Reports true support via retryOtpSupported. The OTP screen is told the attempt limit, and
   * after the wait the current answer is returned.
   */
  @Override
  public String promptForRetryOTP(int maximumAttempts) {
    DebugLog.debug("promptForRetryOTP start");
    
    if (aborted) {
      DebugLog.debug("promptForRetryOTP aborted");
      
      return null;
    }
    
    Bundle retryOTPBundle = new Bundle();
    retryOTPBundle.putInt("MaximumNumberOfAttempts", maximumAttempts);
    
    BaseActivity.prepareActivityLaunch();  
    
    Intent intent = new Intent(context, ProvisionDeviceOTPActivity.class)
    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
    .putExtras(retryOTPBundle);
    context.startActivity(intent);
   
    lock();           
    
    if (aborted) {
      DebugLog.debug("promptForRetryOTP aborted");
      
      return null;
    }    
      
    DebugLog.debug("promptForRetryOTP finish");
    
    return answer;
  }

  @Override
  public int promptForSelectOption(final String title, final String message, final String layoutType, final String[] labels, final String[] groups, final String[] keys) {
    DebugLog.debug("promptForSelectOption start");

    if (aborted) {
      DebugLog.debug("promptForSelectOption aborted");

      return -1;
    }

    // The message key is translated for the caption. The labels array only sets the option count,
    // and each visible label is the translation of keys at the same index.
    String titleText = TranslateHelper.translate(hostThread, message);

    String translatedLabels[] = new String[labels.length];

    for (int index = 0; index < labels.length; index++) {
      translatedLabels[index] = TranslateHelper.translate(hostThread, keys[index]);
    }
    
    String captionText = null;
    
    // Defaults the header to the translated message. Message 890004, matched case-insensitively,
    // swaps in the 891343 header. Message 892013, matched exactly, swaps in the 891384 header and
    // adds a not-configured sub-header.
    String headerText = TranslateHelper.translateWithDefault(hostThread, message, R.string.cancel_mobile_identity_reason);
    
    if (message.equalsIgnoreCase("890004")) {
      headerText = TranslateHelper.translateWithDefault(hostThread, "891343", R.string.cancel_mobile_identity_reason);
    }
    else if (message.equals("892013")) {
      headerText = TranslateHelper.translateWithDefault(hostThread, "891384", R.string.select_an_option);
      captionText = TranslateHelper.translateWithDefault(hostThread, "892013", R.string.system_not_fully_configured);
    }

    Bundle bundle = new Bundle();
    bundle.putString("title", headerText);
    bundle.putString("subHeaderText", captionText);
    bundle.putString("caption", titleText);
    bundle.putString("style", layoutType);
    bundle.putStringArray("options", translatedLabels);
    
    BaseActivity.prepareActivityLaunch();  

    Intent intent = new Intent(context, SelectMultiOptionActivity.class)
    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
    .putExtras(bundle);
    context.startActivity(intent);

    // Reset to -1 before waiting, so -1 returns if the screen ends the wait without a choice.
    selectedOption = -1;
    
    lock();
   
    if (aborted) {
      DebugLog.debug("promptForSelectOption aborted");

      return -1;
    }

    if (logger.hostLogging()) {
      int result = 0;

      logger.writeLog("::SELECT OPTION::\n" + selectedOption);
      logger.writeLog("::END::" + result);
    }

    DebugLog.debug("promptForSelectOption finish");

    return selectedOption;
  }

  /**
   * maxPinLen travels under the key "attempts" and askForConfirm under "isFirstAttempt". The PIN
   * returned is answer as it stands after the wait, or null on abort.
   */
  @Override
  public String promptForUserPin(int maxPinLen, boolean askForConfirm) {
    DebugLog.debug("promptForUserPin start");
    
    if (aborted) {
      answer = null;
      DebugLog.debug("promptForUserPin aborted");
    }
    else {
      String appName = getAppName();
      String title = TranslateHelper.translateWithDefault(hostThread, "891353", R.string.pin_header_title);
      String prompt = TranslateHelper.translateWithDefault(hostThread, "891325", R.string.pin_title);
      answer = "";
      
      Bundle bundle = new Bundle();
      bundle.putString("workflowTitle", appName);
      bundle.putString("title", title);
      bundle.putString("prompt", prompt);
      bundle.putInt("attempts", maxPinLen);
      bundle.putBoolean("isFirstAttempt", askForConfirm);
      
      BaseActivity.prepareActivityLaunch();  

      Intent intent = new Intent(context, PinActivity.class)
      .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
      .putExtras(bundle);
      context.startActivity(intent);

      lock();

      if (aborted) {
        answer = null;
        DebugLog.debug("promptForUserPin aborted");
      }
      else {
        if (logger.hostLogging()) {
          int result = 0;

          logger.writeLog("::User PIN::");
          logger.writeLogSecret(answer);
          logger.writeLog("::END::" + result);
        }

        DebugLog.debug("promptForUserPin finish");
      }
    }
    
    return answer;
  }

  @Override
  public void provisionDeviceDone(String accessCode, final String serialNumber, final String operator, String tempId, boolean needsAuth) {
    DebugLog.trace();
    
    WorkflowState workflowState = HostApplication.getWorkflowProperties().getState();

    BaseActivity.prepareActivityLaunch();   

    // The caption comes from AppLifecycleDelegate using the current state, tempId and collect
    // mode. createCompleteIntent then adds the state-specific WorkflowType and any stored key or
    // certificate.
    Intent intent = createCompleteIntent(AppLifecycleDelegate.getCompletionCaption(workflowState, tempId, HostThread.Mode.eCollectMode));
    context.startActivity(intent);
  }

  /**
   * Shows ErrorActivity without waiting. resolveErrorCode is the code passed to
   * buildRemoteErrorBundle, which may remap it before lookup.
   */
  @Override
  public void remoteError(int errorCode, final String operation, final String exceptionMessage, final String resolveErrorCode, final String httpStatus, final String diagnosticCode) {
    DebugLog.debug("remoteError start");
    
    Bundle bundle = buildRemoteErrorBundle(operation, exceptionMessage, resolveErrorCode, httpStatus, diagnosticCode);
    
    BaseActivity.prepareActivityLaunch();  
    
    Intent intent = new Intent(context, ErrorActivity.class)
    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
    .putExtras(bundle);
    context.startActivity(intent);  
    
    DebugLog.debug("remoteError finish");    
  }

  @Override
  public String remotePinUnlock(final String serialNumber, final String unlockChallenge) {
    return runRemotePinUnlock(serialNumber, unlockChallenge);
  }

  @Override
  public void removeCardLayouts(final String layoutSet, final String newMd5) {
    DebugLog.debug("removeCardLayouts start");

    DebugLog.debug("removeCardLayouts finish");
  }

  @Override
  public boolean retryOtpSupported() {
    return true;
  }

  @Override
  public void showExDialog(final String title, final String message, final String closeLabel, final int id) {
    Log.wtf("com.mideria.mcm", "Using obsolete function showExDialog with title " + title + ", message " + message + ", button " + closeLabel + " requestCode " + String.valueOf(id));
  }

  @Override
  public void showProgressView() {
    showProgressView(null);
  }

  /**
   * The caller's bundle is merged first and workflow_title is added afterwards, so a
   * workflow_title inside the bundle is overwritten.
   */
  @Override
  public void showProgressView(final Bundle workflowProperties){
    Intent intent = new Intent(context, ProcessingActivity.class)
    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    
    if (workflowProperties != null) {
      intent.putExtras(workflowProperties);
    }
    
    WorkflowState workflowState = HostApplication.getWorkflowProperties().getState();
    
    intent.putExtra("workflow_title", AppLifecycleDelegate.getWorkflowTitle(workflowState, R.string.provision_mobile_identity));
    
    context.startActivity(intent);
  }
  
  /**
   * Blocks until the retry screen broadcasts that it is visible, so later updateRetryCount
   * broadcasts have a receiver.
   */
  @Override
  public void startingRetries() {
    RetryVisibleWaiter waiter = new RetryVisibleWaiter();
    // Registering before the launch means the visibility broadcast cannot arrive before the
    // receiver is listening.
    LocalBroadcastManager.getInstance(context).registerReceiver(waiter, new IntentFilter("RetryingNetworkConnectionBecameVisibleNotification"));
    
    BaseActivity.prepareActivityLaunch();  
    
    Intent intent = new Intent(context, RetryingNetworkConnectionActivity.class)
    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    context.startActivity(intent);    
    
    waiter.awaitVisible();
    // Unregistered only after the wait ends. Each call uses its own waiter, so receivers do not
    // pile up between retry sessions.
    LocalBroadcastManager.getInstance(context).unregisterReceiver(waiter);
  }

  /**
   * Fire-and-forget: it does not wait, and if no receiver is registered for the action the update
   * is dropped.
   */
  @Override
  public void updateRetryCount(int currentRetry, int retryLimit) {
    Intent retryIntent = new Intent("RetryingNetworkConnectionUpdateNotification");
    retryIntent.putExtra("RetryCount", currentRetry);
    retryIntent.putExtra("RetryLimit", retryLimit);
    LocalBroadcastManager.getInstance(context).sendBroadcast(retryIntent);
  }
}
