/*
 * WebChromeClient with default behaviour that only keeps the LoadPageTask that attached it.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

import android.webkit.WebChromeClient;

class LoadPageChromeClient
  extends WebChromeClient
{
  final LoadPageTask loader;
  
  LoadPageChromeClient(LoadPageTask loader)
  {
    this.loader = loader;
  }
}
