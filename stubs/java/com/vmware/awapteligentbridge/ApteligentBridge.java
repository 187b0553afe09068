/*
 * Stand-in for the Apteligent bridge library (outside code, not served by any registry): the
 * interface the app's Apteligent service offers to the crash-reporting SDK. Only the members the
 * project calls.
 */
package com.vmware.awapteligentbridge;

public interface ApteligentBridge {

    void fetchCredentialToken();

    byte[] encryptToken(String token);

    byte[] decryptToken(byte[] token);

    boolean isReady();
}
