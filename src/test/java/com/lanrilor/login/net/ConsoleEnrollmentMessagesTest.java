package com.lanrilor.login.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.core.util.Pair;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.KoinContextHandler;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.lanrilor.app.KoinBootstrap;
import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.core.task.TaskResult;
import com.lanrilor.login.AuthenticationRequest;
import com.lanrilor.login.Credentials;
import com.lanrilor.login.task.EmailAutoDiscoverTask;
import com.lanrilor.net.ServerAddress;

import java.nio.charset.StandardCharsets;

import stubs.console.ConsoleStandIn;

/**
 * The enrolment steps before and right after sign-in: server discovery by e-mail, the group id
 * check and the EULA check, fetch and accept, sent by the login part's messages (built as
 * EmailAutoDiscoverTask and SdkContextOperations build them) to the console stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsoleEnrollmentMessagesTest {

    private ConsoleStandIn console;
    private Application app;

    @Before
    public void startConsole() throws Exception {
        app = RuntimeEnvironment.getApplication();
        KoinBootstrap.INSTANCE.startKoin(app);
        console = new ConsoleStandIn().addGroup("group-a").addDomain("example.org", "group-a").start(0);
        System.setProperty("lanrilor.autodiscovery.url", console.getUrl()); // the registry is the stand-in
    }

    @After
    public void stopConsole() {
        System.clearProperty("lanrilor.autodiscovery.url");
        console.stop();
        KoinContextHandler.INSTANCE.stop();
    }

    @Test
    public void anEmailOfAKnownDomainFindsTheConsoleAndItsGroupWhichTheConsoleThenAccepts() throws Exception {
        TaskResult found = new EmailAutoDiscoverTask(app, "jo@example.org").execute();
        assertTrue(found.isSuccess());
        @SuppressWarnings("unchecked")
        Pair<String, String> server = (Pair<String, String>) found.getData();
        assertEquals("127.0.0.1", server.first);
        assertEquals("group-a", server.second);
        assertFalse(new EmailAutoDiscoverTask(app, "jo@unknown.example").execute().isSuccess());

        ValidateGroupIdMessage known = new ValidateGroupIdMessage(console.getUrl(), server.second);
        known.send();
        assertEquals(ValidateGroupIdMessage.GROUP_ID_VALID, known.getStatusCode());
        ValidateGroupIdMessage unknown = new ValidateGroupIdMessage(console.getUrl(), "no-such-group");
        unknown.send();
        assertEquals(ValidateGroupIdMessage.GROUP_ID_INVALID, unknown.getStatusCode());
    }

    @Test
    public void aEulaTheConsoleAsksForIsFetchedAcceptedByItsIdAndThenNoLongerRequired() throws Exception {
        console.setEula(77, "<p>terms</p>");
        AuthenticationRequest signIn = new AuthenticationRequest(app, new Credentials("user1", "password1".toCharArray()), "", 2,
                ServerAddress.fromUrl(console.getUrl(), true), "group-a");
        signIn.send();
        assertTrue(signIn.getResponse().isEulaRequired());
        byte[] key = signIn.getResponse().getAuthToken().getBytes(StandardCharsets.UTF_8);
        String uid = LanriLorDevice.getAwDeviceUid(app);
        String pkg = app.getPackageName();

        CheckEulaMessage check = new CheckEulaMessage("", pkg, console.getUrl(), uid, key);
        check.send();
        assertTrue(check.isEulaRequired());
        FetchEulaMessage fetch = new FetchEulaMessage("", pkg, console.getUrl(), uid, key);
        fetch.send();
        assertEquals("<p>terms</p>", fetch.getEulaContent().getId());

        AcceptEulaMessage wrongId = new AcceptEulaMessage("", pkg, console.getUrl(), uid, 76, key);
        wrongId.send();
        assertFalse(wrongId.isAccepted());
        AcceptEulaMessage accept = new AcceptEulaMessage("", pkg, console.getUrl(), uid, fetch.getEulaContent().getTimeout(), key);
        accept.send();
        assertTrue(accept.isAccepted());

        CheckEulaMessage again = new CheckEulaMessage("", pkg, console.getUrl(), uid, key);
        again.send();
        assertFalse(again.isEulaRequired());
    }
}
