/*
 * Loads the given URL into the host's WebView when run, adding nothing to it.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

class LoadUrlTask implements Runnable {

    final JavaScriptCredential host;
    final String url;

    LoadUrlTask(JavaScriptCredential host, String url) {
        this.host = host;
        this.url = url;
    }

    @Override
    public void run() {
        host.webView.loadUrl(url);
    }

}
