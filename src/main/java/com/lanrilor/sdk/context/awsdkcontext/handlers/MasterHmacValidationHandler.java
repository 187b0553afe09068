/*
 * Chain step that runs only when common identity is enabled. If anchor SSO is available and no
 * master HMAC is stored, it requests a master HMAC on behalf of the SSO package. If a master HMAC
 * is stored but anchor SSO is not available, it uses that HMAC to register this app. requestType
 * records which request is in flight so onError knows what failed. Results and errors both
 * continue the chain.
 */
package com.lanrilor.sdk.context.awsdkcontext.handlers;

import android.content.Context;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.SDKStatusCode;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations;
import com.lanrilor.sdk.p2p.ChannelProvider;
import com.lanrilor.sdk.p2p.HmacP2PChannel;
import com.lanrilor.sdk.p2p.P2PChannel;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.ByteArrayUtils;

/**
 * <pre>
 *  MasterHmacValidationHandler class for init SDK callback with master Hmac information from anchor.
 *  </pre>
 *
 * @see SDKBaseHandler
 */
public class MasterHmacValidationHandler extends SDKBaseHandler implements SdkContextOperations.ResultCallback {
  private static final String TAG = "MasterHmacValidationHan";
  private static final int REQUEST_REGISTER_APP = 20;
  private static final int REQUEST_MASTER_HMAC = 40;
  /**
   * Reset to 0 at the start of each handle; holds 20 or 40 while the matching request is pending.
   */
  private int requestType;
  private Context context;
  private SDKDataModel dataModel;

  /**
   * MasterHmacValidationHandler with provided context.
   *
   * @param context - Provided SDK Application Context.
   */
  public MasterHmacValidationHandler(Context context) {
    this.context = context;
  }

  /**
   * Pushes local data on the P2P channel for the stored HMAC host. This happens only when the
   * context is a ChannelProvider and a channel for that host exists.
   */
  private void releaseP2pSession() {
    if (this.context instanceof ChannelProvider) {
      ChannelProvider channelProvider = (ChannelProvider) this.context;
      String host = HmacP2PChannel.readHost(this.context);
      P2PChannel channel = channelProvider.getChannel(host);
      if (channel != null) {
        channel.pushLocalData();
      }
    }
  }

  @Override
  public void onError(LanriLorSDKException error) {
    if (requestType == REQUEST_MASTER_HMAC) {
      LanriLorLog.error(TAG, "SITHMaster Hmac request failed please make sure com.lanrilor.sso package is in your console to apply common identity");
    } else if (requestType == REQUEST_REGISTER_APP) {
      // A no-network failure keeps the stored master HMAC unchanged. Any other failure replaces it
      // with an empty array and a time of 0.
      if (error.getStatusCode() == SDKStatusCode.SDK_CONTEXT_NO_NETWORK) {
        // Keep the stored master HMAC while offline.
      } else {
        dataModel.setMasterHmac(new byte[0], 0L);
        LanriLorLog.error(TAG, "SITHusing Master Hmac to register App failed, please make sure com.lanrilor.sso package is in your console to apply common identity");
      }
    }
    proceed(dataModel);
  }

  @Override
  public void handle(SDKDataModel sdkData) {
    this.dataModel = sdkData;
    logStart(dataModel);
    requestType = 0;
    if (!sdkData.isCommonIdentityEnabled(context)) {
      proceed(sdkData);
    } else if (sdkData.isAnchorSsoAvailable() && ByteArrayUtils.isNullOrAllZero(sdkData.getMasterHmac())) {
      requestType = REQUEST_MASTER_HMAC;
      dispatcher.registerHmacKey(REQUEST_MASTER_HMAC, context, sdkData.getServerUrl(), LanriLorDevice.getAwDeviceUid(context), "com.lanrilor.sso",
          sdkData.getHmacToken(), context.getPackageName(), this);
    } else if (!ByteArrayUtils.isNullOrAllZero(sdkData.getMasterHmac()) && !sdkData.isAnchorSsoAvailable()) {
      requestType = REQUEST_REGISTER_APP;
      dispatcher.registerHmacKey(REQUEST_REGISTER_APP, context, sdkData.getServerUrl(), LanriLorDevice.getAwDeviceUid(context), context.getPackageName(),
          sdkData.getMasterHmac(), "com.lanrilor.sso", this);
    } else {
      proceed(sdkData);
    }
  }

  @Override
  public void onResult(int token, Object info) {
    if (token == REQUEST_REGISTER_APP) {
      // The returned string's bytes become this app's HMAC token.
      dataModel.setHmacToken(((String) info).getBytes());
    } else if (token == REQUEST_MASTER_HMAC) {
      // The returned string's bytes are stored as the master HMAC, and the P2P channel is then
      // pushed.
      dataModel.setMasterHmac(((String) info).getBytes(), 0L);
      releaseP2pSession();
    }
    proceed(dataModel);
  }
}
