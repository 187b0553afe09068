/*
 * Runnable that calls the page's unblockPinChallenge through a fixed javascript: URL;
 * JavaScriptCredential.unblockPinChallenge posts it to the main thread.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

class UnblockPinChallengeTask
  implements Runnable
{
  final JavaScriptCredential owner;
  
  UnblockPinChallengeTask(JavaScriptCredential owner)
  {
    this.owner = owner;
  }
  
  public void run()
  {
    owner.webView.loadUrl("javascript:SmartcardToolkit.unblockPinChallenge()");
  }
}
