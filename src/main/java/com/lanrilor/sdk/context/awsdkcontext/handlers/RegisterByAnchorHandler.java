package com.lanrilor.sdk.context.awsdkcontext.handlers;

import android.content.Context;

import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations;

/**
 * <pre>
 *  RegisterByAnchorHandler main class for registering the SDK application with Anchor.
 * </pre>
 *
 * @see SDKBaseHandler
 */
public class RegisterByAnchorHandler extends SDKBaseHandler implements SdkContextOperations.ResultCallback {
  private static final String TAG = "RegisterByAnchorHandler";
  private SdkContextOperations.ResultCallback listener;
  private boolean propagateError;
  private SDKDataModel dataModel;
  private Context context;

  /**
   * RegisterByAnchorHandler with listener, error propagation and provided context.
   *
   * @param appResultListener - Result listener of current SDK.
   * @param propagateError    - When true, errors continue the chain instead of reaching the listener.
   * @param context           - Current SDK application context.
   */
  public RegisterByAnchorHandler(SdkContextOperations.ResultCallback appResultListener,
      boolean propagateError, Context context) {
    this.listener = appResultListener;
    this.propagateError = propagateError;
    this.context = context;
  }

  /**
   * With propagateError set, failures are absorbed and the chain continues; otherwise the chain
   * stops at the listener.
   */
  @Override
  public void onError(LanriLorSDKException sdkError) {
    if (propagateError) {
      proceed(dataModel);
    } else {
      listener.onError(sdkError);
    }
  }

  /**
   * Only a locked model triggers registration: the SDK manager is initialized first (token 1),
   * then SSO is registered (token 2), and only token 2 continues the chain.
   */
  @Override
  public void handle(SDKDataModel sdkData) {
    this.dataModel = sdkData;
    logStart(sdkData);
    if (sdkData.isLocked()) {
      dispatcher.initSdkManager(1, this, context);
    } else {
      proceed(sdkData);
    }
  }

  @Override
  public void onResult(int token, Object info) {
    if (token == 1) {
      try {
        dispatcher.registerSso(2, this);
      } catch (LanriLorSDKException e) {
        onError(e);
      }
    } else if (token == 2) {
      proceed(dataModel);
    }
  }
}
