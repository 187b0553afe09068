/*
 * Runnable that sets the page script's fipsSupported property to the given boolean by loading a
 * javascript: URL; syncFipsMode posts it.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

class FipsModeTask
  implements Runnable
{
  final boolean fipsEnabled;
  final JavaScriptCredential owner;
  
  FipsModeTask(JavaScriptCredential owner, boolean fipsEnabled)
  {
    this.owner = owner;
    this.fipsEnabled = fipsEnabled;
  }
  
  public void run()
  {
    owner.webView.loadUrl("javascript:EntrustSC.fipsSupported=" + fipsEnabled);
  }
}
