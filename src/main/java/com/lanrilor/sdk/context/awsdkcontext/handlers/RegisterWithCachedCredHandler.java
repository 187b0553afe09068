/*
 * Silently re-authenticates with the username and password held in the data model. On success it
 * stores the returned auth token as the HMAC token before continuing. Every outcome moves to the
 * next handler: skipped input, a synchronous exception, an error callback or a result.
 */
package com.lanrilor.sdk.context.awsdkcontext.handlers;

import android.text.TextUtils;

import com.lanrilor.login.AuthenticationResponse;
import com.lanrilor.login.Credentials;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.ArrayUtils;

/**
 * <pre>
 *  RegisterWithCachedCredHandler is main class for registering the SDK application with cached credentials.
 * </pre>
 *
 * @see SDKBaseHandler
 */
public class RegisterWithCachedCredHandler
    extends SDKBaseHandler implements SdkContextOperations.ResultCallback {
  private static final String TAG = "RegisterWithCachedCredH";
  /**
   * Kept so that the asynchronous callbacks can pass the same model on.
   */
  private SDKDataModel dataModel;

  @Override
  public void onError(LanriLorSDKException sdkError) {
    LanriLorLog.error(TAG, "failed to validate creds to refresh Token silently", sdkError);
    // Authentication failure leaves the existing HMAC token unchanged and continues the chain.
    proceed(dataModel);
  }

  @Override
  public void handle(SDKDataModel sdkData) {
    this.dataModel = sdkData;
    logStart(sdkData);
    String userName = sdkData.getUsername();
    char[] password = sdkData.getPassword();
    // Skipped when anchor SSO is available or either credential is missing. An empty name or empty
    // password array counts as missing.
    if (sdkData.isAnchorSsoAvailable() || TextUtils.isEmpty(userName) || ArrayUtils.isEmptyChars(password)) {
      proceed(sdkData);
    } else {
      Credentials credentials = new Credentials(userName, password);
      SdkContextOperations.ConsoleConfig config = new SdkContextOperations.ConsoleConfig(credentials, 2);
      try {
        // authenticateUser can throw before any callback; that case is caught below and also
        // proceeds.
        dispatcher.authenticateUser(0, config, this);
      } catch (LanriLorSDKException e) {
        LanriLorLog.error(TAG, "failed to validate creds to refresh Token silently; " + e.getMessage());
        proceed(sdkData);
      }
    }
  }

  @Override
  public void onResult(int token, Object info) {
    // A result of any other type leaves the HMAC token as it was.
    if (info instanceof AuthenticationResponse) {
      AuthenticationResponse response = (AuthenticationResponse) info;
      // getBytes with no argument encodes the token in the platform default charset.
      dataModel.setHmacToken(response.getAuthToken().getBytes());
    }
    proceed(dataModel);
  }
}
