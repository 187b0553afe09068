package com.lanrilor.keymanagement.unifiedpin.escrow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.KoinContextHandler;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.lanrilor.app.KoinBootstrap;
import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.login.AuthenticationRequest;
import com.lanrilor.login.Credentials;
import com.lanrilor.net.ServerAddress;

import java.nio.charset.StandardCharsets;

import stubs.console.ConsoleStandIn;

/**
 * Key escrow: the passcode key is stored with the console under the signed-in device's HMAC key and
 * fetched back from it; a device whose key the console no longer holds is refused (403).
 */
@RunWith(RobolectricTestRunner.class)
public class EscrowKeyConsoleTest {

    private ConsoleStandIn console;
    private Application app;
    private EscrowRequestParams params;

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        KoinBootstrap.INSTANCE.startKoin(app);
        console = new ConsoleStandIn().start(0);
        AuthenticationRequest signIn = new AuthenticationRequest(app, new Credentials("user1", "password1".toCharArray()), "", 2,
                ServerAddress.fromUrl(console.getUrl(), true), "standin");
        signIn.send();
        // As DefaultEscrowKeyManager builds them from the data model: URL, HMAC key, console version, user agent, user id.
        params = new EscrowRequestParams(console.getUrl(), signIn.getResponse().getAuthToken().getBytes(StandardCharsets.UTF_8),
                "23.10.0.0", "", signIn.getResponse().getUserId());
    }

    @After
    public void stopConsole() {
        console.stop();
        KoinContextHandler.INSTANCE.stop();
    }

    @Test
    public void anEscrowedKeyIsStoredWithTheConsoleAndFetchedBack() {
        byte[] key = new byte[32];
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) (i + 1);
        }
        byte[] expected = key.clone();
        DefaultEscrowKeyManager manager = new DefaultEscrowKeyManager(app);
        manager.storeEscrowKey(key);

        assertEquals(DefaultEscrowKeyManager.Result.SUCCESS, manager.sendEscrowKey(app, params));
        assertTrue(manager.isPasscodeEscrowed());
        assertArrayEquals(expected, Base64.decode(manager.fetchEscrowKey(app, params), Base64.DEFAULT));
    }

    @Test
    public void aDeviceTheConsoleHoldsNoKeyForIsRefusedAndNothingSentWithoutAKey() {
        DefaultEscrowKeyManager manager = new DefaultEscrowKeyManager(app);
        assertEquals(DefaultEscrowKeyManager.Result.NO_ESCROW, manager.sendEscrowKey(app, params));
        assertNull(manager.fetchEscrowKey(app, params)); // nothing escrowed yet: 404

        console.getDevice(LanriLorDevice.getAwDeviceUid(app)).hmacKey = null; // the console dropped the device's key
        manager.storeEscrowKey(new byte[] {1, 2, 3});
        assertEquals(DefaultEscrowKeyManager.Result.INCORRECT_HMAC, manager.sendEscrowKey(app, params));
    }
}
