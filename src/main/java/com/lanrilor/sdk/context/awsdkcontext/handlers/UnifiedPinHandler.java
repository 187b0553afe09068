package com.lanrilor.sdk.context.awsdkcontext.handlers;

import android.content.Context;

import com.lanrilor.keymanagement.unifiedpin.TokenRotator;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations;
import com.lanrilor.sdk.context.awsdkcontext.login.ManagedAppChain;

/**
 * <pre>
 *  Unified Pin Handler class for action after pin result.
 * </pre>
 *
 * @see SDKBaseHandler
 */
public class UnifiedPinHandler extends SDKBaseHandler {
  private SdkContextOperations.ResultCallback listener;
  private Context context;

  /**
   * UnifiedPinHandler with provided app config and callback.
   *
   * @param chainConfig - SDK configuration
   * @param listener    - Result callback from SDK.
   */
  public UnifiedPinHandler(ManagedAppChain.ChainConfig chainConfig, SdkContextOperations.ResultCallback listener) {
    context = chainConfig.getContext();
    this.listener = listener;
  }

  /**
   * The chain continues only after token rotation succeeds; a rotation error goes to the listener
   * and stops the chain.
   */
  @Override
  public void handle(SDKDataModel sdkData) {
    logStart(sdkData);
    new TokenRotator(context, sdkData, new SdkContextOperations.ResultCallback() {
      @Override
      public void onResult(int reqCode, Object data) {
        proceed(sdkData);
      }

      @Override
      public void onError(LanriLorSDKException error) {
        listener.onError(error);
      }
    }).rotate();
  }
}
