package com.lanrilor.app;

import android.app.Application;

import com.lanrilor.keymanagement.keychain.KeyChainSDKContext;
import com.lanrilor.sdk.context.SDKContextFactory;
import com.lanrilor.sdk.context.SDKContextHolder;

import org.junit.rules.ExternalResource;
import org.koin.core.context.KoinContextHandler;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the SDK as the app's start does for its screens (Koin through KoinBootstrap, the key-chain
 * SDK context, onAppStart) before a test, and stops Koin after it, leaving an idle default context
 * for the next test.
 */
public final class SdkStartRule extends ExternalResource {

    @Override
    protected void before() {
        Application app = RuntimeEnvironment.getApplication();
        KoinBootstrap.INSTANCE.startKoin(app);
        SDKContextHolder.setFactory(new KeyChainSDKContext.KeyChainSDKContextProvider());
        SDKContextHolder.getInstance().onAppStart(app);
    }

    @Override
    protected void after() {
        SDKContextHolder.setFactory(new SDKContextFactory());
        KoinContextHandler.INSTANCE.stop();
    }
}
