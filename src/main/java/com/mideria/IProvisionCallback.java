package com.mideria;

import com.mideria.myIDSecurityLibrary.IReturnUserPin;

/**
 * Receives the steps and the outcome of {@link IdentityWallet#provisionIdentityForExport}.
 */
public interface IProvisionCallback {
    void onProvisionIdentityFail(Exception e);

    void onProvisionIdentityDisplayHelpDialog(IReturnHelpDone iReturnHelpDone);

    void onProvisionIdentityRequireSetUserPin(PinPolicy pinPolicy, IReturnUserPin iReturnUserPin);

    void onProvisionIdentitySuccess();
}
