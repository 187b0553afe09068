/*
 * Sends the login-type check in both forms, V2 and legacy, to a ConsoleStandIn started before each
 * test and stopped after it. Koin runs as the SDK's start would have it. The console knows only
 * group-a, so both messages for that group report authenticated with login type 2. An unknown
 * group gets status 400 and type -1. The console keeps the request lines it receives, which lets
 * the test confirm which path the V2 message asked for.
 */
package com.lanrilor.auth.saml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.KoinContextHandler;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.lanrilor.app.KoinBootstrap;

import stubs.console.ConsoleStandIn;

/**
 * The login-type check the login screen runs before sign-in, sent by the project's own messages to
 * the console stand-in on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTypeCheckMessageTest {

    private ConsoleStandIn console;

    @Before
    public void startConsole() throws Exception {
        KoinBootstrap.INSTANCE.startKoin(RuntimeEnvironment.getApplication()); // as the SDK's start does
        // Port 0 lets the system choose a free port, and getUrl then gives the address the
        // messages send to.
        console = new ConsoleStandIn().addGroup("group-a").start(0);
    }

    @After
    public void stopConsole() {
        console.stop();
        KoinContextHandler.INSTANCE.stop();
    }

    @Test
    public void readsTheLoginTypeTheConsoleGivesForAKnownGroupAndNoneForAnUnknownOne() throws Exception {
        LoginTypeCheckMessageV2 v2 = new LoginTypeCheckMessageV2(console.getUrl(), "group-a", "device-1", "com.example.app");
        v2.send();
        assertEquals(200, v2.getResponseStatusCode());
        assertTrue(v2.isAuthenticated());
        assertEquals(2, v2.getLoginType()); // "UnKnown": basic user name and password
        // The recorded request line proves the V2 message used GET on the authentication-type
        // path.
        assertTrue(console.getRequests().contains("GET /deviceservices/authenticationtype"));

        LoginTypeCheckMessage legacy = new LoginTypeCheckMessage(console.getUrl(), "group-a", "device-1", "com.example.app");
        legacy.send();
        assertTrue(legacy.isAuthenticated());
        assertEquals(2, legacy.getLoginType());
        // For this group the legacy form also reports an empty redirect URL.
        assertEquals("", legacy.getRedirectUrl());

        LoginTypeCheckMessageV2 unknown = new LoginTypeCheckMessageV2(console.getUrl(), "no-such-group", "device-1", "com.example.app");
        unknown.send();
        assertEquals(400, unknown.getResponseStatusCode());
        assertFalse(unknown.isAuthenticated());
        // -1 is the login type reported when the console refuses the group.
        assertEquals(-1, unknown.getLoginType());
    }
}
