/*
 * WebChromeClient with default behaviour that only keeps its owner; loadCredential attaches it
 * when building the WebView directly.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

import android.webkit.WebChromeClient;

class CredentialChromeClient
  extends WebChromeClient
{
  final JavaScriptCredential owner;
  
  CredentialChromeClient(JavaScriptCredential owner)
  {
    this.owner = owner;
  }
}
