/*
 * Contract of the bound NFC service: adding and removing listeners, getting and setting the
 * credential it uses, and switches for debug notifications and for the service itself.
 */
package com.solrator.identityGuard.mobilesc.sdk.nfc;

import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;

/**
 * What the bound {@link NfcService} offers its clients.
 */
public interface NfcServiceApi {

    void addListener(NfcServiceListener listener);

    void removeListener(NfcServiceListener listener);

    SmartCredential getCurrentIdentity();

    void setCurrentIdentity(SmartCredential credential);

    void setDebugNotification(boolean enabled);

    void setEnabled(boolean enabled);
}
