/*
 * Checks a unified PIN token from the pin controller before the login chain continues. handle
 * skips the check when checks are off, SDK settings are absent, or unified PIN is disabled.
 * Otherwise it registers P2P identities and fetches a token on a background task, using the
 * controller's channel timeout, time unit and retry count. onTokenReceived then either navigates
 * to an authentication screen or stores the token and proceeds. The no-argument proceed repeats
 * the fetch, so each call re-validates against a freshly fetched token.
 */
package com.lanrilor.sdk.context.awsdkcontext.handlers;

import android.content.Context;

import androidx.annotation.VisibleForTesting;

import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinComponent;
import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinController;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.UnifiedPinToken;
import com.lanrilor.login.SDKLoginSettingsHelper;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.enrollment.BaseUiHandler;
import com.lanrilor.sdk.context.awsdkcontext.login.ManagedAppChain;
import com.lanrilor.sdk.p2p.P2PContext;
import com.lanrilor.sdk.p2p.P2PTimeoutPolicy;
import com.lanrilor.sdk.p2p.P2PTimeoutPolicyProvider;
import app.queue.DefaultTaskQueue;

/**
 * <pre>
 *  Token Validation Handler for validating the token.
 * </pre>
 *
 * @see BaseUiHandler
 */
public class TokenValidationHandler extends BaseUiHandler {
  /**
   * Taken from the chain config. fetchToken casts it to UnifiedPinComponent, and a failed cast
   * ends up as a null token.
   */
  private Context context;

  /**
   * TokenValidationHandler with navigator UI host and login config.
   *
   * @param navigator   - Current UI host.
   * @param chainConfig - SDK app login basic config.
   */
  public TokenValidationHandler(UiHost navigator, ManagedAppChain.ChainConfig chainConfig) {
    super(navigator);
    context = chainConfig.getContext();
  }

  private UnifiedPinToken fetchToken() throws Exception {
    UnifiedPinController pinController = ((UnifiedPinComponent) context).getPinController();
    // The policy is read per channel, keyed by the pin controller's id.
    P2PTimeoutPolicy timeoutPolicy = P2PTimeoutPolicyProvider.getInstance(context);
    String channelId = pinController.getId();
    return pinController.fetchToken(timeoutPolicy.getTimeout(channelId),
        timeoutPolicy.getTimeUnit(channelId),
        timeoutPolicy.getRetryCount(channelId));
  }

  private void requestToken() {
    // A failing fetch is passed on as a null token, so onTokenReceived still advances the chain.
    DefaultTaskQueue.submitCallable(() -> {
      try {
        return fetchToken();
      } catch (Exception e) {
        return null;
      }
    }).addSuccessListener(this::onTokenReceived);
  }

  private void promptAuthentication(UnifiedPinToken token) {
    // The auth type from the login settings picks the navigation target, and the token's auth
    // metadata is passed along with this handler.
    if (SDKLoginSettingsHelper.getInstance(token, SDKContextHolder.getInstance().getSdkSettings(), context).getAuthType() == 1) {
      navigator.navigateWithData(9, this, token.getAuthMetaData());
    } else {
      navigator.navigateWithData(8, this, token.getAuthMetaData());
    }
  }

  @Override
  public void proceed() {
    // This does not advance the chain; only onTokenReceived calls the data-model proceed.
    requestToken();
  }

  @Override
  public void handle(SDKDataModel sdkData) {
    this.sdkData = sdkData;
    logStart(sdkData);
    // Any one of the three conditions skips both identity registration and the token fetch.
    if (sdkData.shouldSkipChecks() || !sdkData.hasSdkSettings() || !sdkData.isUnifiedPinEnabled()) {
      proceed(sdkData);
    } else {
      // Exchange identities
      P2PContext.registerIdentities(context);
      // Identity registration runs before the fetch is queued.
      requestToken();
    }
  }

  @VisibleForTesting
  void onTokenReceived(UnifiedPinToken token) {
    // A null token neither prompts nor updates the token store.
    if (token == null) {
      proceed(sdkData);
      return;
    }
    String message = "Token result validity: " + token.isUsable();
    // Prompts when the token has Rs1, or when it is usable but the user is not authenticated. For
    // example, a usable token with isUserAuthenticated false prompts, while an unusable token
    // without Rs1 is stored and the chain proceeds.
    if (token.hasRs1() || (token.isUsable() && !token.getAuthMetaData().isUserAuthenticated)) {
      promptAuthentication(token);
    } else {
      // The token store is only updated when the context implements UnifiedPinComponent; the chain
      // proceeds either way.
      if (context instanceof UnifiedPinComponent) {
        ((UnifiedPinComponent) context).getTokenStore().setToken(token);
      }
      // Let next handler proceed
      proceed(sdkData);
    }
  }
}
