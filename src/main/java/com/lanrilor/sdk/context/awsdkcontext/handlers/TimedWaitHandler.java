package com.lanrilor.sdk.context.awsdkcontext.handlers;

import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations;

/**
 * <pre>
 *  Timed handler that passes the time given in the constructor to a dispatcher request.
 * </pre>
 *
 * @see SDKBaseHandler
 */
public class TimedWaitHandler extends SDKBaseHandler implements SdkContextOperations.ResultCallback {
  private SdkContextOperations.ResultCallback listener;
  private long delayMillis;
  private SDKDataModel dataModel;

  /**
   * TimedWaitHandler with wait delay and callback result handler.
   *
   * @param handler     - Handler with result callback.
   * @param timeToWait  - Time to wait.
   */
  public TimedWaitHandler(SdkContextOperations.ResultCallback handler, long timeToWait) {
    listener = handler;
    delayMillis = timeToWait;
  }

  @Override
  public void onError(LanriLorSDKException sdkError) {
    listener.onError(sdkError);
  }

  /**
   * No logStart call is made here, so this step reports no step record and no timing.
   */
  @Override
  public void handle(SDKDataModel sdkData) {
    this.dataModel = sdkData;
    try {
      // Passes the wait time to the dispatcher; the chain resumes in onResult and errors stop it
      // at the listener.
      dispatcher.acceptEula(0, delayMillis, this);
    } catch (LanriLorSDKException e) {
      onError(e);
    }
  }

  @Override
  public void onResult(int token, Object info) {
    proceed(dataModel);
  }
}
