package com.solrator.identityGuard.mobilesc.sdk;

import com.solrator.identityGuard.mobilesc.sdk.exception.IdentityGuardSCException;

/**
 * Carries the SDK's requests to the identity server; an application may supply its own.
 */
public interface CommCallback {

    CommResult get(CommRequest request) throws IdentityGuardSCException;

    CommResult post(CommRequest request) throws IdentityGuardSCException;
}
