/*
 * Builds AWApteligentService, binds it with an empty intent and takes the bridge from the returned
 * binder. Each test starts with a reset SDK context holder and Koin started on the application.
 * The After step stops Koin and resets the holder again. The bridge is checked first while the
 * context is idle, and again after setPayload gives the context a passcode.
 */
package com.lanrilor.apteligent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.KoinContextHandler;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.lanrilor.app.KoinBootstrap;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.vmware.awapteligentbridge.ApteligentBridge;
import com.vmware.awapteligentbridge.ApteligentBridgeBinder;

/**
 * The Apteligent bridge service as the manifest registers it: a bound client gets the bridge,
 * which refuses token work until the SDK context is started and then seals tokens with the
 * context's crypto provider.
 */
@RunWith(RobolectricTestRunner.class)
public class AWApteligentServiceTest {

    @Before
    public void startKoin() {
        // The holder is reset before Koin starts, so the bridge sees an idle context rather than
        // one left by another test.
        SDKContextHolder.resetInstance();
        KoinBootstrap.INSTANCE.startKoin(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopKoin() {
        KoinContextHandler.INSTANCE.stop();
        SDKContextHolder.resetInstance();
    }

    @Test
    public void bridgeRefusesTokensUntilTheSdkContextStartsThenSealsAndOpensThem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApteligentBridge bridge = ((ApteligentBridgeBinder) Robolectric.buildService(AWApteligentService.class)
                .create().get().onBind(new Intent())).getService();

        assertFalse(bridge.isReady());
        try {
            bridge.encryptToken("token-1");
            fail("an idle SDK context must refuse token work");
        } catch (IllegalStateException expected) {
        }

        // Giving the context a payload starts it, and the same bridge instance then reports ready
        // without being bound again.
        SDKContextHolder.getInstance().setPayload(app, "passcode-1".getBytes());
        assertTrue(bridge.isReady());
        byte[] sealed = bridge.encryptToken("token-1");
        // The sealed bytes must not contain the plain token, and decrypting them must give back
        // exactly its bytes.
        assertFalse(new String(sealed).contains("token-1"));
        assertArrayEquals("token-1".getBytes(), bridge.decryptToken(sealed));
        // A blank token and an empty byte array each give null rather than an exception.
        assertNull(bridge.encryptToken(" "));
        assertNull(bridge.decryptToken(new byte[0]));
    }
}
