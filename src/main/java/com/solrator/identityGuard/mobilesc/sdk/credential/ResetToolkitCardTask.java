/*
 * Like ResetCardTask, but passes "toolkit" to EntrustSC.resetCard so the reset targets that
 * session.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

class ResetToolkitCardTask implements Runnable {

    final JavaScriptCredential host;

    ResetToolkitCardTask(JavaScriptCredential host) {
        this.host = host;
    }

    @Override
    public void run() {
        host.webView.loadUrl("javascript:EntrustSC.resetCard(\"toolkit\")");
    }

}
