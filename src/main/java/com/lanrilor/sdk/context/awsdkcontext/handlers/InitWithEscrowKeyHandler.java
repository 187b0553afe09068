/*
 * Makes sure the SDK has working key material before the chain continues, choosing one of four
 * paths in handle. When the context state is IDLE, it fetches the escrow key on a background task
 * and unwraps it into the context holder's payload. It then saves the key text in the data model
 * and runs the plain path. When keyEscrowed is set, it only checks that the escrow key unwraps.
 * Otherwise it runs the plain path directly, which may change the passcode and wait for
 * onKeyRetrieved. Failures go to the listener's onError and stop the chain, and the context must
 * implement UnifiedPinComponent.
 */
package com.lanrilor.sdk.context.awsdkcontext.handlers;

import android.content.ComponentName;
import android.content.Context;
import android.util.Base64;

import app.queue.DefaultTaskQueue;
import app.queue.TaskCallback;
import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinComponent;
import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinController;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.MasterKeyManager;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.UnifiedPinToken;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.SDKStatusCode;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations;
import com.lanrilor.util.LanriLorLog;

/**
 * <pre>
 *   Init with Escrow Key Handler class with the implementation.
 * </pre>
 */
public class InitWithEscrowKeyHandler extends ContextAwareHandler {
  private static final String TAG = "InitWithEscrowKeyhandle";
  /**
   * Set in handle and read later by the background callbacks and the pin listener, so handle must
   * run before any of them fire.
   */
  private SDKDataModel dataModel;
  /**
   * Receives only failures; success is passed on through proceed to the next handler, not through
   * this callback.
   */
  private SdkContextOperations.ResultCallback listener;
  private SdkContextOperations.ConsoleConfig credentials;
  /**
   * Only consulted when the context state is not IDLE; true selects verifyEscrowKey over
   * initializeWithKey.
   */
  private boolean useEscrow;

  /**
   * InitWithEscrowKeyHandler with context, result listener, escrow existence, and config.
   *
   * @param context       - Application context of SDK.
   * @param listener      - Callback from SDK.
   * @param keyEscrowed   - Verify the stored escrow key when the context is not idle.
   * @param sdkCreds      - User credentials.
   */
  public InitWithEscrowKeyHandler(Context context,
      SdkContextOperations.ResultCallback listener,
      boolean keyEscrowed,
      SdkContextOperations.ConsoleConfig sdkCreds) {
    this.listener = listener;
    this.context = context;
    this.credentials = sdkCreds;
    this.useEscrow = keyEscrowed;
  }

  private void loadEscrowKey() {
    // The fetch runs off the caller's thread. On success the key text is staged with putPending
    // and then persisted by commit before initialization continues.
    DefaultTaskQueue.submitCallable(() -> fetchEscrowKey()).addListener(new TaskCallback<String>() {
      @Override
      public void onSuccess(String escrowKeyText) {
        dataModel.putPending("init_escrow_key", escrowKeyText);
        dataModel.commit();
        initializeWithKey();
      }

      @Override
      public void onFailure(Exception error) {
        // escrowError turns an SDKContextException with SDK_DECRYPTION_FAILED into
        // SDK_INITIALIZE_FAILED_UNKNOWN_FORMAT; any other exception becomes
        // SDK_CONTEXT_NOT_ABLE_TO_INITIALIZE.
        listener.onError(escrowError(error, SDKStatusCode.SDK_CONTEXT_NOT_ABLE_TO_INITIALIZE));
      }
    });
  }

  /**
   * Returns the Base64 text as fetched but stores the unwrapped bytes as the holder payload. An
   * exception from the fetch, decode or unwrap reaches onFailure.
   */
  private String fetchEscrowKey() throws Exception {
    UnifiedPinComponent component = (UnifiedPinComponent) context;
    String escrowKey =
        component.getEscrowManager().fetchEscrowKey(context, dataModel.getEscrowRequestParams());
    byte[] keyData = ((UnifiedPinComponent) context)
        .getKeyManager().unwrapKey(Base64.decode(escrowKey, Base64.DEFAULT));
    SDKContextHolder.getInstance().setPayload(context, keyData);
    return escrowKey;
  }

  /**
   * Same fetch as fetchEscrowKey, but it neither unwraps nor writes the payload; verifyEscrowKey
   * does its own unwrap.
   */
  private String readEscrowKey() throws Exception {
    UnifiedPinComponent component = (UnifiedPinComponent) context;
    return component.getEscrowManager().fetchEscrowKey(context, dataModel.getEscrowRequestParams());
  }

  /**
   * The listener is added before changePasscode is called, so the key-retrieval result is not
   * missed. Only onKeyRetrieved acts.
   */
  private void registerWithKeyHandle(byte[] keyToReplace) {
    ((UnifiedPinComponent) context).getPinController().addListener(new UnifiedPinController.Listener() {
      @Override
      public void onStatusChanged(boolean passcodeEscrowed) {
        // Do nothing
      }

      @Override
      public void onComponentChanged(ComponentName componentName, UnifiedPinController pinController, UnifiedPinToken unifiedPinToken) {
        // Do nothing
      }

      @Override
      public void onKeyRetrieved(boolean success, byte[] bytes) {
        UnifiedPinComponent component = (UnifiedPinComponent) context;
        // Removed on the first result, so later key events cannot call proceed or onError a second
        // time.
        component.getPinController().removeListener(this);
        if (success) {
          proceed(dataModel);
        } else {
          listener.onError(new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_NOT_ABLE_TO_INITIALIZE));
        }
      }

      @Override
      public void onKeyEscrowed(boolean isEscrowedKey, byte[] key) {
        // Do nothing
      }

      @Override
      public void onTokenReplaced(UnifiedPinController controller, UnifiedPinToken oldToken, UnifiedPinToken newToken) {

      }
    });
    UnifiedPinComponent component = (UnifiedPinComponent) context;
    // The new passcode comes from the stored encrypted password, and metadata is decrypted from
    // the stored hashed password.
    component.getPinController().changePasscode(keyToReplace, credentials.getSettings().getEncryptedPassword(),
        dataModel.decryptAuthMetaData(credentials.getSettings().getHashedPassword(), 2));
  }

  /**
   * Initialize context with key.
   */
  private void initializeWithKey() {
    // The escrow password read here is the key handed to changePasscode when a passcode change is
    // needed.
    byte[] ultraSecureKey = MasterKeyManager.getEscrowPassword(context);
    UnifiedPinComponent component = (UnifiedPinComponent) context;
    // A change happens only when the account auth type is 2 and the key manager cannot decrypt the
    // stored password. For example, type 2 with a null decrypt result goes to
    // registerWithKeyHandle, while type 1 proceeds at once.
    if (dataModel.getAccount().getAuthType() == 2 &&
        component.getKeyManager().decrypt(credentials.getSettings().getEncryptedPassword()) == null) {
      registerWithKeyHandle(ultraSecureKey);
    } else {
      proceed(dataModel);
    }
  }

  private void verifyEscrowKey() {
    DefaultTaskQueue.submitCallable(() -> readEscrowKey()).addListener(new TaskCallback<String>() {
      @Override
      public void onSuccess(String escrowKeyText) {
        UnifiedPinComponent component = (UnifiedPinComponent) context;
        byte[] keyData = component.getKeyManager().unwrapKey(Base64.decode(escrowKeyText, Base64.DEFAULT));
        // A null unwrap is sent through onFailure, so it is logged and reported the same way as a
        // thrown exception.
        if (keyData == null) {
          onFailure(new Exception("Cannot decrypt from key using escrow"));
        } else {
          proceed(dataModel);
        }

      }

      @Override
      public void onFailure(Exception error) {
        LanriLorLog.error(TAG, "Escrow key verification failed", error);
        // Every verification failure becomes SDK_FORGOT_PASSCODE_FAILED; escrowError is not used
        // here.
        listener.onError(new LanriLorSDKException(SDKStatusCode.SDK_FORGOT_PASSCODE_FAILED));
      }
    });
  }


  @Override
  public void handle(SDKDataModel sdkData) {
    this.dataModel = sdkData;
    logStart(sdkData);
    // Order matters: a skip wins first, and an IDLE state loads the key whatever keyEscrowed says.
    if (shouldSkipSetup(sdkData)) {
      proceed(sdkData);
    }  else if (SDKContextHolder.getInstance().getState() == SDKContext.State.IDLE) {
      loadEscrowKey();
    } else if (useEscrow) {
      verifyEscrowKey();
    } else {
      initializeWithKey();
    }
  }
}
