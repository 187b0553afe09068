/*
 * Sends an unenroll request to the console for this device, then passes the data model to the next
 * handler. handle stores the model so that the callbacks onResult and onError can pass it on. A
 * failed request is only logged, so the chain goes on either way.
 */
package com.lanrilor.sdk.context.awsdkcontext.handlers;

import android.content.Context;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations;
import com.lanrilor.util.LanriLorLog;

/**
 * <pre>
 *   Implementation class for unenroll from console.
 *  </pre>
 *
 * @see SDKBaseHandler
 */
public class ConsoleUnEnrollHandler extends SDKBaseHandler implements SdkContextOperations.ResultCallback {
  private static final String TAG = "consoleUnEnrollHandler";
  private Context context;
  /**
   * Set in handle before the request is sent, and read by both callbacks.
   */
  private SDKDataModel dataModel;

  /**
   * Consoles UnEnroll Handler with the provided context.
   *
   * @param context - SDK Application Context.
   */
  public ConsoleUnEnrollHandler(Context context) {
    this.context = context;
  }

  @Override
  public void onError(LanriLorSDKException sdkError) {
    LanriLorLog.error(TAG, "failed to unenroll from console", sdkError);
    // A console unenroll error does not stop the pipeline; the same model moves on.
    proceed(dataModel);
  }

  @Override
  public void handle(SDKDataModel sdkData) {
    this.dataModel = sdkData;
    logStart(sdkData);
    String serverUrl = sdkData.getServerUrl();
    String deviceId = LanriLorDevice.getAwDeviceUid(context);
    // This handler is the callback, so whichever of onResult or onError fires continues the chain.
    dispatcher.unEnrollConsole(0, context, serverUrl, deviceId, sdkData.getHmacToken(), this);
  }

  @Override
  public void onResult(int token, Object info) {
    proceed(dataModel);
  }
}
