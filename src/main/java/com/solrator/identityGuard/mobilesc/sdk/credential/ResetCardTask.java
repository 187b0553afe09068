/*
 * Starts the credential's reset in the WebView by calling EntrustSC.resetCard with no session
 * argument.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

class ResetCardTask implements Runnable {

    final JavaScriptCredential host;

    ResetCardTask(JavaScriptCredential host) {
        this.host = host;
    }

    @Override
    public void run() {
        host.webView.loadUrl("javascript:EntrustSC.resetCard()");
    }

}
