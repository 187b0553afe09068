package com.solrator.identityGuard.mobilesc.sdk.util;

import android.content.Context;

import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.exception.IdentityGuardSCException;

import java.io.Serializable;

/**
 * A credential as an earlier SDK revision stored it in the credential list file: its JSON state.
 * Reading the list upgrades it to a {@link SmartCredential}.
 */
public class LegacyCredentialRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private String credentialJson;

    public SmartCredential toSmartCredential(Context context) throws IdentityGuardSCException {
        if (credentialJson == null) {
            throw new IdentityGuardSCException("The stored credential record is empty.");
        }
        return new SmartCredential(credentialJson, context);
    }
}
