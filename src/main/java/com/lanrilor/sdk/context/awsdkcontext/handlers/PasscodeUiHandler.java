package com.lanrilor.sdk.context.awsdkcontext.handlers;

import android.content.Context;

import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinComponent;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.UnifiedPinToken;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.enrollment.BaseUiHandler;
import com.lanrilor.sdk.context.awsdkcontext.login.ManagedAppChainHost;

/**
 * <pre>
 *   Context Aware Passcode UI Handler.
 * </pre>
 *
 * @see BaseUiHandler
 */

public class PasscodeUiHandler extends BaseUiHandler {
  private static final String TAG = "PasscodeUiHandler";
  private Context appContext;

  /**
   * Passcode Ui Handler with UI Host and app context.
   *
   * @param host            - navigator for SDK.
   * @param dataModel       - Host providing the app context.
   */
  public PasscodeUiHandler(UiHost host, ManagedAppChainHost dataModel) {
    super(host);
    appContext = dataModel.getContext().getApplicationContext();
  }

  /**
   * The step passes when checks are skipped, the passcode state is 0, or a current token already
   * exists. A pending update in state 2 first sets both passcode flags. State 1 opens screen 3;
   * every other state opens screen 1.
   */
  @Override
  public void handle(SDKDataModel sdkData) {
    this.sdkData = sdkData;
    logStart(sdkData);
    UnifiedPinToken token = ((UnifiedPinComponent) appContext).getTokenStore().getToken();
    if (sdkData.shouldSkipChecks() || sdkData.getAuthType() == 0 || token != null) {
      if (!sdkData.shouldSkipChecks() && sdkData.isPasscodeSet() && sdkData.getAuthType() == 2) {
        sdkData.setAuthenticated(true, true);
      }
      proceed(sdkData);
    } else if (sdkData.getAuthType() == 1) {
      navigator.navigate(3, this);
    } else {
      navigator.navigate(1, this);
    }
  }
}
