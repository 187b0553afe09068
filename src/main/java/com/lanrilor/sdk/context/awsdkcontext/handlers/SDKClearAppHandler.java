/*
 * Chain step that initializes an SDK manager and checks whether its service is connected and the
 * device is enrolled. If so, and the binding package is another app, it asks the anchor to wipe
 * with the given reason. The chain continues in every case, including after an exception.
 */
package com.lanrilor.sdk.context.awsdkcontext.handlers;

import android.content.Context;

import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.SDKManager;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations;
import com.lanrilor.sdk.shareddevice.ClearReasonCode;
import com.lanrilor.util.LanriLorLog;

/**
 * <pre>
 *   Clear Application handler.
 *  </pre>
 *
 * @see SDKBaseHandler
 */

public class SDKClearAppHandler extends SDKBaseHandler implements SdkContextOperations.ResultCallback {
  private Context context;
  private ClearReasonCode clearReason;
  private SDKDataModel dataModel;

  /**
   * SDKClearAppHandler with context and clear reason.
   *
   * @param aContext    - Current SDK context.
   * @param clearReason - Reason to clear the application.
   */
  public SDKClearAppHandler(Context aContext, ClearReasonCode clearReason) {
    this.context = aContext;
    this.clearReason = clearReason;
  }

  @Override
  public void onError(LanriLorSDKException sdkError) {
    LanriLorLog.error(
        "SDKClearApp", " failed to trigger anchor clear through sdk manager"
    );
    proceed(dataModel);
  }

  @Override
  public void handle(SDKDataModel sdkData) {
    this.dataModel = sdkData;
    logStart(sdkData);
    SdkContextOperations dispatcher = new SdkContextOperations();
    dispatcher.initSdkManager(1, this, context);
  }

  @Override
  public void onResult(int token, Object info) {
    // The token is not checked; the result is cast directly to the SDK manager.
    SDKManager manager = (SDKManager) info;
    try {
      if (SDKManager.isServiceConnected() && manager.isEnrolled()) {
        String bindingPackage = SDKManager.getBindingPackageName(context);
        // No wipe is requested when the binding package is unknown or is this app, compared
        // ignoring case. The warning is still logged in every connected, enrolled case.
        if (bindingPackage != null && !bindingPackage.equalsIgnoreCase(context.getPackageName())) {
          manager.requestAnchorWipe(clearReason);
        }
        LanriLorLog.warn("SDKClearApp", "trigger anchor clear through sdk manager");
      }
    } catch (LanriLorSDKException e) {
      onError(e);
      // Returning here prevents a second proceed, because onError has already continued the chain.
      return;
    }
    proceed(dataModel);
  }
}
