package com.lanrilor.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.KoinContextHandler;
import org.koin.core.parameter.DefinitionParametersKt;
import org.koin.java.KoinJavaComponent;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.lanrilor.app.KoinBootstrap;
import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.login.AuthenticationRequest;
import com.lanrilor.login.Credentials;
import com.lanrilor.login.ui.settings.message.UnEnrollConsoleMessage;
import com.lanrilor.sdk.configuration.EnrollmentStatusUtil;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import stubs.console.ConsoleStandIn;

/**
 * The console's sign-in, MDM status, app status, user information and unenrol jobs, sent by the
 * project's own messages (built as their callers build them) to the console stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsoleStatusMessagesTest {

    private ConsoleStandIn console;
    private Application app;
    private String uid;

    @Before
    public void startConsole() throws Exception {
        app = RuntimeEnvironment.getApplication();
        SDKContextHolder.getInstance().onAppStart(app);
        KoinBootstrap.INSTANCE.startKoin(app); // as the SDK's start does
        console = new ConsoleStandIn().addGroup("group-a").start(0);
        uid = LanriLorDevice.getAwDeviceUid(app);
    }

    @After
    public void stopConsole() {
        console.stop();
        KoinContextHandler.INSTANCE.stop();
    }

    /** ValidateCredentialsTask's message: user, password and group id to the authentication endpoint. */
    private AuthenticationRequest signIn(String user, String password) throws Exception {
        AuthenticationRequest request = new AuthenticationRequest(app, new Credentials(user, password.toCharArray()), "", 2,
                ServerAddress.fromUrl(console.getUrl(), true), "group-a");
        request.send();
        return request;
    }

    /** The header SdkContextOperations signs its status, user and unenrol requests with. */
    private HMACHeader header(String key) {
        return new HMACHeader.Builder().withData(key.getBytes(StandardCharsets.UTF_8))
                .withGroupId(app.getPackageName()).withField2(uid).build();
    }

    @Test
    public void aSignedInDeviceReadsEnrolledItsUserAndAfterUnenrolUnEnrolled() throws Exception {
        AuthenticationRequest signIn = signIn("user1", "password1");
        assertTrue(signIn.getResponse().isSuccess());
        String key = signIn.getResponse().getAuthToken();
        assertEquals(console.getDevice(uid).hmacKey, key);

        MDMStatusV1Message.Response v1 = EnrollmentStatusUtil.fetchEnrollmentStatus("", console.getUrl(), app);
        assertEquals(MDMStatusV1Message.Response.EnrollmentStatus.Enrolled, v1.enrollmentStatus);
        assertEquals("group-a", v1.groupCode);

        MDMStatusV2Message v2 = new MDMStatusV2Message("", uid, console.getUrl(), header(key));
        v2.send();
        assertEquals(4, v2.getJson().getInt("enrollmentstatus"));

        UserInformationMessage user = new UserInformationMessage(signIn.getResponse().getUserId(), console.getUrl(), header(key));
        user.send();
        assertEquals("user1", user.getUserInfo().userName);

        UnEnrollConsoleMessage unenrol = new UnEnrollConsoleMessage(console.getUrl(), header(key), uid);
        unenrol.send();
        assertEquals(200, unenrol.getResponseStatusCode());
        assertEquals(MDMStatusV1Message.Response.EnrollmentStatus.UnEnrolled,
                EnrollmentStatusUtil.fetchEnrollmentStatus("", console.getUrl(), app).enrollmentStatus);
    }

    @Test
    public void aWrongPasswordSignsNothingInAndAnUnknownDeviceReadsNotFound() throws Exception {
        AuthenticationRequest signIn = signIn("user1", "wrong");
        assertFalse(signIn.getResponse().isSuccess());
        assertEquals(null, console.getDevice(uid));

        MDMStatusV1Message.Response v1 = EnrollmentStatusUtil.fetchEnrollmentStatus("", console.getUrl(), app);
        assertEquals(MDMStatusV1Message.Response.EnrollmentStatus.DeviceNotFound, v1.enrollmentStatus);

        UnEnrollConsoleMessage unsigned = new UnEnrollConsoleMessage(console.getUrl(), header("not-the-key"), uid);
        unsigned.send();
        assertEquals(404, unsigned.getResponseStatusCode());
    }

    @Test
    public void theAppStatusMessageKoinBuildsReadsTheVersion2Reply() throws Exception {
        signIn("user1", "password1");
        AppStatusMessage message = KoinJavaComponent.get(AppStatusMessage.class, null,
                () -> DefinitionParametersKt.parametersOf(console.getUrl(), "group-a"));
        message.send();
        AppStatusInfo info = message.getAppStatusInfo();
        assertNotNull(info);
        assertTrue(info.isManaged());
        assertEquals("user1", info.getUserContextId());
        assertTrue(console.getRequests().contains("POST /deviceservices/awmdmsdk/v1/platform/5/uid/" + uid + "/appstatus"));
    }

    @Test
    public void aVersion2ReplyWithASharedDeviceStatusOutsideTheEnumStillParses() {
        AppStatusV2Response reply = new Gson().fromJson("{\"appaccessstatus\":\"AppSupported\",\"devicestatus\":["
                + "{\"setting\":\"ismanaged\",\"value\":\"true\"},{\"setting\":\"shareddevicestatus\",\"value\":\"checkedin\"}],"
                + "\"authentication\":{\"ssoenabled\":false,\"authenticationurl\":\"\"}}", AppStatusV2Response.class);
        AppStatusInfo info = new AppStatusInfo(reply);
        assertTrue(info.isManaged());
        assertEquals(SharedDeviceStatus.NotAvailable, info.getSharedDeviceStatus());
    }

    @Test
    public void a200WhoseBodyCannotBeReadIsReportedAsAnIoFailure() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "{\"enrollmentstatus\":4}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Encoding", "gzip"); // but the body is not gzip
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            MDMStatusV2Message message = new MDMStatusV2Message("", uid,
                    "http://127.0.0.1:" + server.getAddress().getPort(), header("key"));
            message.send();
            assertEquals(BaseMessage.AW_SC_HTTP_CLIENT_IO_EXCEPTION, message.getResponseStatusCode());
            assertNotNull(message.getSendRequestThrownException());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void theAnalyticsTokenKoinBuildsIsTheConsolesJwtForThisDeviceAndUser() throws Exception {
        AuthenticationRequest signIn = signIn("user1", "password1");
        SDKDataModel model = KoinJavaComponent.get(SDKDataModel.class);
        model.setServerUrl(console.getUrl());
        model.setHmacToken(signIn.getResponse().getAuthToken().getBytes(StandardCharsets.UTF_8));

        AnalyticsCredentialTokenMessage message = KoinJavaComponent.get(AnalyticsCredentialTokenMessage.class);
        message.send();
        String claims = new String(Base64.getUrlDecoder().decode(message.getToken().split("\\.")[1]), StandardCharsets.UTF_8);
        assertTrue(claims, claims.contains("\"sub\":\"" + uid + "\"") && claims.contains("\"user\":\"user1\""));
    }
}
