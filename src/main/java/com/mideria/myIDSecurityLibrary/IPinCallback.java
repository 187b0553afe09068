/*
 * Callback through which the library asks the app for a PIN, handing over a responder for the
 * answer.
 */
package com.mideria.myIDSecurityLibrary;

public interface IPinCallback {
    void provideUserPin(IReturnUserPin theResponder);
}
