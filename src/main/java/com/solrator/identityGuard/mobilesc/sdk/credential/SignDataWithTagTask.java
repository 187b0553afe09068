/*
 * Runnable that loads the script URL built by JavaScriptCredential.signDataWithTag into the
 * owner's WebView on the main thread.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

class SignDataWithTagTask
  implements Runnable
{
  final String url;
  final JavaScriptCredential owner;
  
  SignDataWithTagTask(JavaScriptCredential owner, String url)
  {
    this.owner = owner;
    this.url = url;
  }
  
  public void run()
  {
    owner.webView.loadUrl(url);
  }
}
