/*
 * Lets JsBridge.evaluateScript hand a script, already prefixed with "javascript:", to the host's
 * main handler when called off the main thread.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

class PostScriptTask implements Runnable {

    final JsBridge bridge;
    final String script;

    PostScriptTask(JsBridge bridge, String script) {
        this.bridge = bridge;
        this.script = script;
    }

    @Override
    public void run() {
        bridge.host.webView.loadUrl(script);
    }

}
