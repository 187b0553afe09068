/*
 * Loads a caller-built script string into the host's WebView when run; the caller must supply the
 * "javascript:" prefix, since none is added here.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

class LoadScriptTask implements Runnable {

    final JavaScriptCredential host;
    final String script;

    LoadScriptTask(JavaScriptCredential host, String script) {
        this.host = host;
        this.script = script;
    }

    @Override
    public void run() {
        host.webView.loadUrl(script);
    }

}
