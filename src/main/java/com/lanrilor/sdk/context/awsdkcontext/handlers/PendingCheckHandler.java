package com.lanrilor.sdk.context.awsdkcontext.handlers;

import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations;

/**
 * <pre>
 *   Handler class for checking SDK Settings pending default.
 *  </pre>
 *
 * @see SDKBaseHandler
 */
public class PendingCheckHandler extends SDKBaseHandler implements SdkContextOperations.ResultCallback {

  private SdkContextOperations.ResultCallback listener;
  private SDKDataModel dataModel;

  /**
   * PendingCheckHandler with error callback.
   *
   * @param context - Callback that receives errors.
   */
  public PendingCheckHandler(SdkContextOperations.ResultCallback context) {
    this.listener = context;
  }

  @Override
  public void onError(LanriLorSDKException sdkError) {
    listener.onError(sdkError);
  }


  /**
   * Errors stop the chain at the listener. A true result means onResult will continue it later.
   */
  @Override
  public void handle(SDKDataModel sdkData) {
    this.dataModel = sdkData;
    logStart(sdkData);
    if (sdkData.shouldSkipChecks()) {
      proceed(sdkData);
    } else {
      try {
        // on a false result the chain continues here instead of in onResult
        if (!dispatcher.refreshConsoleSettings(0, sdkData.getFrameworkVersion(), this)) {
          proceed(sdkData);
        }
      } catch (LanriLorSDKException e) {
        onError(e);
      }
    }
  }

  @Override
  public void onResult(int token, Object info) {
    proceed(dataModel);
  }
}
