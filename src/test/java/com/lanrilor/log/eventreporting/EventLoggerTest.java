package com.lanrilor.log.eventreporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.KoinContextHandler;
import org.koin.java.KoinJavaComponent;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.lanrilor.app.KoinBootstrap;
import com.lanrilor.login.AuthenticationRequest;
import com.lanrilor.login.Credentials;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.util.AuditLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import stubs.console.ConsoleStandIn;

/**
 * The NIAP event log: an audit event (as ValidateCredentialsTask writes one) is persisted by the
 * EventLogger an app initialises and sent, signed, to the console stand-in's device-event endpoint.
 */
@RunWith(RobolectricTestRunner.class)
public class EventLoggerTest {

    private ConsoleStandIn console;
    private Application app;

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        SDKContextHolder.getInstance().onAppStart(app);
        KoinBootstrap.INSTANCE.startKoin(app);
        console = new ConsoleStandIn().start(0);
        AuthenticationRequest signIn = new AuthenticationRequest(app, new Credentials("user1", "password1".toCharArray()), "", 2,
                ServerAddress.fromUrl(console.getUrl(), true), "standin");
        signIn.send();
        SDKDataModel model = KoinJavaComponent.get(SDKDataModel.class);
        model.setServerUrl(console.getUrl());
        model.setHmacToken(signIn.getResponse().getAuthToken().getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void stopConsole() {
        AuditLog.setSink(null);
        console.stop();
        KoinContextHandler.INSTANCE.stop();
    }

    @Test
    public void anAuditEventIsPersistedAndSentToTheConsoleWhichThenEmptiesTheLog() throws Exception {
        AuditLog.setSink(EventLogger.init(app));
        EventLogger.setLogLevel(EventSeverity.Debug);
        AuditLog.log(LogEvent.builder().eventType(EventType.Information).category(Category.Authentication)
                .action("AuthenticationError").attribute("AuthType", "2").eventNotes("Invalid credentials").build());
        EventLogDelegate.persistFuture.get(10, TimeUnit.SECONDS);
        File log = new FileLogConfig(app).getStorage();
        assertTrue(log.length() > 0);

        EventLogger.send();
        EventLogDelegate.sendFuture.get(10, TimeUnit.SECONDS);

        assertEquals(1, console.getUploads("event").size());
        JSONArray sent = new JSONArray(new String(console.getUploads("event").get(0), StandardCharsets.UTF_8));
        String event = sent.getJSONObject(0).toString();
        assertTrue(event, event.contains("AuthenticationError") && event.contains("Invalid credentials"));
        assertTrue(!log.exists() || log.length() == 0); // a batch the console took (201) is not kept
    }
}
