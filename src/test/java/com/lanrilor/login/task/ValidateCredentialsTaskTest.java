package com.lanrilor.login.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.lanrilor.app.SdkStartRule;
import com.lanrilor.core.task.TaskResult;
import com.lanrilor.login.AuthenticationResponse;
import com.lanrilor.login.Credentials;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.console.ConsoleStandIn;

/**
 * The user name and password sign-in the login screen runs (auth type 2), against the console
 * stand-in: a known user gets the console's user id and HMAC key, a wrong password is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class ValidateCredentialsTaskTest {

    @Rule public final SdkStartRule sdk = new SdkStartRule();

    private ConsoleStandIn console;
    private Application app;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        console = new ConsoleStandIn().addGroup("group-a").addUser("alice", "secret").start(0);
    }

    @After
    public void stop() {
        console.stop();
    }

    private TaskResult signIn(String user, String password) {
        return new ValidateCredentialsTask(app, new Credentials(user, password.toCharArray()), 2,
                console.getUrl(), "group-a", false).execute();
    }

    @Test
    public void knownUserGetsUserIdAndHmacKey() {
        TaskResult result = signIn("alice", "secret");

        assertTrue(result.isSuccess());
        assertEquals(52, result.getCode());
        AuthenticationResponse response = (AuthenticationResponse) result.getData();
        ConsoleStandIn.Device device = console.getDevices().values().iterator().next();
        assertEquals(device.userId, response.getUserId());
        assertEquals(device.hmacKey, response.getAuthToken());
    }

    @Test
    public void wrongPasswordIsRefusedAsInvalidCredentials() {
        TaskResult result = signIn("alice", "wrong");

        assertFalse(result.isSuccess());
        assertEquals(51, result.getCode());
        assertEquals(AuthenticationResponse.AuthStatusCode.INVALID_CREDS, result.getData());
        assertTrue(console.getDevices().isEmpty());
    }

    @Test
    public void withoutNetworkAUserNotAllowedOfflineIsStillCheckedByTheConsole() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        TaskResult result = signIn("alice", "wrong");

        assertFalse(result.isSuccess());
        assertEquals(51, result.getCode());
        assertEquals(AuthenticationResponse.AuthStatusCode.INVALID_CREDS, result.getData());
    }
}
