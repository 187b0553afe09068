/*
 * Sets the connection type of the "toolkit" session in the WebView to one of the
 * SCConstants.CONNECTION_ values.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

class SetConnectionTypeTask implements Runnable {

    final JavaScriptCredential host;
    final String connectionType;

    SetConnectionTypeTask(JavaScriptCredential host, String connectionType) {
        this.host = host;
        this.connectionType = connectionType;
    }

    /**
     * connectionType is appended unquoted as a constant-name suffix, so "NFC" yields
     * SCConstants.CONNECTION_NFC; it must match an existing constant name.
     */
    @Override
    public void run() {
        host.webView.loadUrl(
            "javascript:EntrustSC.getSession(\"toolkit\").entrustSC.connectionType = SCConstants.CONNECTION_" + connectionType
        );
    }

}
