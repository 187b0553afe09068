package com.lanrilor.keymanagement.unifiedpin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.os.Bundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.KoinContextHandler;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.lanrilor.app.KoinBootstrap;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.MasterKeyManager;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.TokenKeyManager;

import java.nio.charset.StandardCharsets;

/**
 * The unified PIN's key manager, as the application's UnifiedPinComponent (UnifiedPinContextImpl)
 * hands it to the token tasks: the master key is wrapped under the passcode (with an escrow key
 * for the console), opened again by that passcode only, and re-wrapped when the passcode changes.
 */
@RunWith(RobolectricTestRunner.class)
public class UnifiedPinKeyManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() {
        KoinBootstrap.INSTANCE.startKoin(app);
    }

    @After
    public void stop() {
        KoinContextHandler.INSTANCE.stop();
    }

    @Test
    public void theMasterKeyOpensWithTheCurrentPasscodeOnly() {
        TokenKeyManager keys = new UnifiedPinContextImpl(app).getKeyManager();
        byte[] masterKey = new byte[32];
        for (int i = 0; i < masterKey.length; i++) {
            masterKey[i] = (byte) (i * 7 + 1);
        }

        Bundle token = keys.generateToken(bytes("1357"), masterKey, null, true);
        assertEquals(32, token.getByteArray(MasterKeyManager.ESCROW_KEY_NAME).length); // sent to the console
        assertNotNull(token.getBundle(MasterKeyManager.TOKEN_KEY_NAME)); // shared with peer apps
        assertArrayEquals(masterKey, keys.decrypt(bytes("1357")));
        assertNull(keys.decrypt(bytes("2468")));

        // passcode change: the same master key under the new passcode
        keys.generateToken(bytes("2468"), masterKey, null, false);
        assertArrayEquals(masterKey, keys.decrypt(bytes("2468")));
        assertNull(keys.decrypt(bytes("1357")));
    }

    private static byte[] bytes(String passcode) {
        return passcode.getBytes(StandardCharsets.UTF_8);
    }
}
