package com.lanrilor.sdk.context.awsdkcontext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.KoinContextHandler;
import org.koin.java.KoinJavaComponent;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.lanrilor.app.KoinBootstrap;
import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.login.AuthenticationResponse;
import com.lanrilor.login.Credentials;
import com.lanrilor.login.task.ValidateCredentialsTask;
import com.lanrilor.net.MDMStatusV1Message;
import com.lanrilor.core.task.TaskResult;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.SDKStatusCode;
import com.lanrilor.sdk.context.SDKContextHolder;

import stubs.console.ConsoleStandIn;

/**
 * The SDK's console operations as the login chain's handlers call them, against the console
 * stand-in on a free loopback port: the device's MDM status before and after the user signs in,
 * and the unenrolment signed with the HMAC key the console issued.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkContextOperationsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ConsoleStandIn console;

    /** Collects what one console operation hands its callback. */
    private static final class Outcome implements SdkContextOperations.ResultCallback {
        volatile Object result;
        volatile LanriLorSDKException error;
        volatile boolean done;

        @Override
        public void onResult(int operationId, Object value) {
            result = value;
            done = true;
        }

        @Override
        public void onError(LanriLorSDKException e) {
            error = e;
            done = true;
        }

        Outcome await() {
            long deadline = SystemClock.uptimeMillis() + 20_000;
            while (!done && SystemClock.uptimeMillis() < deadline) {
                ShadowLooper.idleMainLooper();
                Thread.yield();
            }
            assertTrue("no answer from the operation", done);
            return this;
        }
    }

    @Before
    public void start() throws Exception {
        KoinBootstrap.INSTANCE.startKoin(app);
        SDKContextHolder.getInstance().setPayload(app, "passcode-1".getBytes());
        console = new ConsoleStandIn().addGroup("group-a").addUser("alice", "secret-1")
                .start(0); // the stand-in answers the codes AuthenticationResponse knows (AUTH-0, AUTH-1001)
    }

    @After
    public void stop() {
        console.stop();
        KoinContextHandler.INSTANCE.stop();
        SDKContextHolder.resetInstance();
    }

    @Test
    public void consoleStatusFollowsSignInAndUnenrolmentWithTheIssuedHmacKey() throws Exception {
        SdkContextOperations operations = new SdkContextOperations();
        String uid = LanriLorDevice.getAwDeviceUid(app);

        Outcome before = new Outcome();
        operations.fetchConsoleStatus(1, app, console.getUrl(), "group-a", before);
        assertFalse(((MDMStatusV1Message.Response) before.await().result).isManaged);

        // The sign-in the login chain runs (authenticateUser's task), which makes the console issue the HMAC key.
        TaskResult signIn = new ValidateCredentialsTask(app, new Credentials("alice", "secret-1".toCharArray()),
                2, console.getUrl(), "group-a", false).execute(); // 2: user name and password
        assertTrue(signIn.isSuccess());
        String hmacKey = ((AuthenticationResponse) signIn.getData()).getAuthToken();
        assertEquals(console.getDevice(uid).hmacKey, hmacKey);

        Outcome enrolled = new Outcome();
        operations.fetchConsoleStatus(2, app, console.getUrl(), "group-a", enrolled);
        MDMStatusV1Message.Response status = (MDMStatusV1Message.Response) enrolled.await().result;
        assertTrue(status.isManaged);
        assertEquals(MDMStatusV1Message.Response.EnrollmentStatus.Enrolled, status.enrollmentStatus);

        Outcome zeroKey = new Outcome();
        operations.unEnrollConsole(3, app, console.getUrl(), uid, new byte[16], zeroKey);
        assertEquals(SDKStatusCode.SDK_RES_INVALID_ARGUMENT, zeroKey.await().error.getStatusCode());

        Outcome otherDevice = new Outcome();
        operations.unEnrollConsole(4, app, console.getUrl(), "no-such-device", hmacKey.getBytes(), otherDevice);
        assertEquals(SDKStatusCode.SDK_SERVER_COMMUNICATION_FAILED, otherDevice.await().error.getStatusCode());

        Outcome unenroll = new Outcome();
        operations.unEnrollConsole(5, app, console.getUrl(), uid, hmacKey.getBytes(), unenroll);
        assertEquals(Boolean.TRUE, unenroll.await().result);
        assertEquals(8, console.getDevice(uid).enrollmentStatus);
        assertNull(console.getDevice(uid).hmacKey);
    }
    @Test
    public void appHmacKeyRegistersOnlyOnASignedInDevice() throws Exception {
        SdkContextOperations operations = new SdkContextOperations();
        String uid = LanriLorDevice.getAwDeviceUid(app);
        byte[] masterHmac = "master-hmac".getBytes();

        // The arguments in the order MasterHmacValidationHandler hands them for an app registration.
        Outcome unknown = new Outcome();
        operations.registerHmacKey(1, app, console.getUrl(), uid, app.getPackageName(), masterHmac, "com.lanrilor.sso", unknown);
        assertEquals(SDKStatusCode.SDK_MASTER_HMAC_REGISTER_FAILED, unknown.await().error.getStatusCode());

        assertTrue(new ValidateCredentialsTask(app, new Credentials("alice", "secret-1".toCharArray()),
                2, console.getUrl(), "group-a", false).execute().isSuccess());
        Outcome registered = new Outcome();
        operations.registerHmacKey(2, app, console.getUrl(), uid, app.getPackageName(), masterHmac, "com.lanrilor.sso", registered);
        assertFalse(((String) registered.await().result).isEmpty());
        assertEquals("master-hmac", console.getDevice(uid).appHmacKeys.get(app.getPackageName()));
    }

    @Test
    public void aDeviceHoldingTheIssuedHmacKeyIsRegistered() throws Exception {
        TaskResult signIn = new ValidateCredentialsTask(app, new Credentials("alice", "secret-1".toCharArray()),
                2, console.getUrl(), "group-a", false).execute();
        SDKDataModel model = KoinJavaComponent.get(SDKDataModel.class);
        // Stored as RegisterWithCachedCredHandler stores the sign-in's key.
        model.setHmacToken(((AuthenticationResponse) signIn.getData()).getAuthToken().getBytes());
        assertTrue(model.isDeviceRegistered());
    }
}
