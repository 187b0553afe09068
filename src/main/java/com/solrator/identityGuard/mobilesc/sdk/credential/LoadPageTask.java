/*
 * Runnable that builds the credential WebView on the main thread when loadCredential runs on
 * another thread. It creates the view, enables JavaScript, exposes the owner's bridge under the
 * name Android and loads the bundled asset page, while loadCredential waits on pageLoaded.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

import android.content.Context;
import android.webkit.WebView;

import com.solrator.identityGuard.mobilesc.sdk.util.SdkLog;

class LoadPageTask
  implements Runnable
{
  final Context context;
  final JavaScriptCredential owner;
  
  LoadPageTask(JavaScriptCredential owner, Context context)
  {
    this.owner = owner;
    this.context = context;
  }
  
  public void run()
  {
    SdkLog.info("JavaScriptSC", "Loading URL from handler.post");
    owner.webView = new CardPageWebView(context);
    owner.webView.setWebChromeClient(new LoadPageChromeClient(this));
    owner.webView.getSettings().setJavaScriptEnabled(true);
    owner.webView.addJavascriptInterface(owner.jsInterface, "Android");
    owner.webView.loadUrl("file:///android_asset/www/androidsc.html");
  }
}
