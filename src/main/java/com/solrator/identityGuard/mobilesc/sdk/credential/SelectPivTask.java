/*
 * Runs SmartcardToolkit.selectPIV() in the host's WebView, passing no arguments and reading back
 * no result.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

class SelectPivTask implements Runnable {

    final JavaScriptCredential host;

    SelectPivTask(JavaScriptCredential host) {
        this.host = host;
    }

    @Override
    public void run() {
        host.webView.loadUrl("javascript:SmartcardToolkit.selectPIV()");
    }

}
