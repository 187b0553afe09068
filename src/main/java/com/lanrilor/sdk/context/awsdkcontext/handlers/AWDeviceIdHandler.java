/*
 * Chain step that makes sure a device UID is stored before the next handler runs. If the data
 * model already reports the UID as initialized, it proceeds at once. Otherwise it asks the
 * dispatcher to initialize an SDK manager, reads the UID from the manager passed to onResult,
 * saves it and then proceeds. A failure to read the UID still continues the chain through onError.
 */
package com.lanrilor.sdk.context.awsdkcontext.handlers;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.SDKManager;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations;
import com.lanrilor.sdk.context.awsdkcontext.login.ManagedAppChain;

/**
 * <pre>
 *  AWDeviceIdHandler for fetching and saving the AW device ID.
 * </pre>
 *
 * @see SDKBaseHandler
 */
public class AWDeviceIdHandler extends SDKBaseHandler implements SdkContextOperations.ResultCallback {
  private static final String TAG = "AWDeviceIDHandler";
  /**
   * Saved by handle because the asynchronous callbacks receive no model and must pass this one on.
   */
  private SDKDataModel dataModel;
  private ManagedAppChain.ChainConfig provider;

  /**
   * AWDeviceIdHandler with ManagedAppChainProvider.
   *
   * @param chainProvider - App Chain Provider instance.
   */
  public AWDeviceIdHandler(ManagedAppChain.ChainConfig chainProvider) {
    this.provider = chainProvider;
  }

  @Override
  public void onError(LanriLorSDKException sdkError) {
    proceed(dataModel);
  }

  @Override
  public void handle(SDKDataModel sdkData) {
    this.dataModel = sdkData;
    logStart(sdkData);
    if (sdkData.isDeviceUdidInitialized(provider.getContext())) {
      proceed(sdkData);
    } else {
      // Token 0 marks this request, and onResult acts only on that token.
      dispatcher.initSdkManager(0, this, provider.getContext());
    }
  }

  @Override
  public void proceed(SDKDataModel sdkData) {
    super.proceed(sdkData);
  }

  @Override
  public void onResult(int token, Object info) {
    if (token == 0) {
      SDKManager manager = (SDKManager) info;
      try {
        String uniqueId = manager.getDeviceUid();
        LanriLorDevice.saveDeviceUid(provider.getContext(), uniqueId);
        proceed(dataModel);
      } catch (LanriLorSDKException e) {
        onError(e);
      }
    }
  }
}
