package com.lanrilor.sdk.context.awsdkcontext.handlers;

import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.enrollment.BaseUiHandler;

/**
 * <pre>
 *   Anchor SSO Recovery UI Handler Class.
 * </pre>
 *
 * @see BaseUiHandler
 */

public class AnchorSsoRecoverUiHandler extends BaseUiHandler {
  private static final String TAG = "AnchorSSORecoverUiHandl";


  /**
   * AnchorSsoRecoverUiHandler for UI host.
   *
   * @param navigation - UI Host.
   */
  public AnchorSsoRecoverUiHandler(UiHost navigation) {
    super(navigation);
  }

  /**
   * Without anchor SSO, screen 1 is opened; otherwise the step passes.
   */
  @Override
  public void handle(SDKDataModel sdkData) {
    this.sdkData = sdkData;
    logStart(sdkData);
    if (sdkData.isAnchorSsoAvailable()) {
      proceed(sdkData);
    } else {
      navigator.navigate(1, this);
    }
  }

}
