package com.lanrilor.sdk.context.awsdkcontext.login;

import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations;

/**
 * A context passed to ManagedAppChain needs this type, since some steps cast it to
 * ManagedAppChainHost.
 */
public interface ManagedAppChainHost extends ManagedAppChain.ChainConfig, SdkContextOperations.BlockUiProvider {
    /**
     * Whether the login chain may go on without an anchor app (LoginSplashChain hands it to
     * FetchServerDetailsAnchorHandler).
     */
    boolean isStandAloneAllowed();
}
