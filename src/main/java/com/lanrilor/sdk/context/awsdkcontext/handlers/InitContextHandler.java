/*
 * Chain step that runs the dispatcher's asynchronous initialize when unified PIN is disabled or no
 * auth type is stored, and otherwise skips straight to the next handler. A successful result
 * continues the chain, while an error goes to the outside listener and the chain stops there.
 */
package com.lanrilor.sdk.context.awsdkcontext.handlers;

import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations;

/**
 * <pre>
 *  SDK context apps init handler.
 *  </pre>
 *
 * @see SDKBaseHandler
 */
public class InitContextHandler extends SDKBaseHandler implements SdkContextOperations.ResultCallback {
  private static final String TAG = "InitContextHandler";
  private SDKDataModel dataModel;
  private SdkContextOperations.InitParams context;
  private SdkContextOperations.ResultCallback listener;

  /**
   * InitContextHandler with provided context and Result listener.
   *
   * @param context - SDK context.
   * @param listener - Provided SDK result listener.
   */
  public InitContextHandler(SdkContextOperations.InitParams context, SdkContextOperations.ResultCallback listener) {

    this.context = context;
    this.listener = listener;
  }

  @Override
  public void onError(LanriLorSDKException sdkError) {
    listener.onError(sdkError);
  }

  @Override
  public void handle(SDKDataModel sdkData) {
    this.dataModel = sdkData;
    logStart(sdkData);
    // Either condition alone forces initialization, for example a stored auth type of 0 while
    // unified PIN is enabled.
    if (sdkData.isUnifiedPinDisabled(context.getContext()) || sdkData.getStoredAuthType() == 0) {
      dispatcher.initializeAsync(context, 1, this);
    } else {
      proceed(sdkData);
    }
  }

  @Override
  public void onResult(int token, Object info) {
    // Both the token and the result are ignored.
    proceed(dataModel);
  }
}
