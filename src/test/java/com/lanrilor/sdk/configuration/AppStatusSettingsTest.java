package com.lanrilor.sdk.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.KoinContextHandler;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.lanrilor.app.KoinBootstrap;
import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.login.Credentials;
import com.lanrilor.login.task.ValidateCredentialsTask;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.sdk.LanriLorSDKConstants;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.shareddevice.ClearReasonCode;

import stubs.console.ConsoleStandIn;

/**
 * The app-status check an app settings fetch runs first, against the console stand-in: while the
 * device is enrolled nothing is wiped; once the console reports it unenrolled, the settings fetch
 * gives up and asks the SDK's intent service to clear the app's data.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStatusSettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ConsoleStandIn console;

    @Before
    public void start() throws Exception {
        SDKContextHolder.resetInstance();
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
    public void unenrolledDeviceMakesTheSettingsFetchClearTheAppData() {
        assertTrue(new ValidateCredentialsTask(app, new Credentials("alice", "secret-1".toCharArray()),
                2, console.getUrl(), "group-a", false).execute().isSuccess()); // 2: user name and password
        AppStatusSettings settings = new AppStatusSettings(app, null, ServerAddress.create(console.getUrl(), true),
                "21", "group-a", "group-a");

        assertEquals("Unable to fetch settings", settings.getSettings()); // enrolled, but no secure channel here
        assertNull(shadowOf(app).getNextStartedService());

        console.getDevice(LanriLorDevice.getAwDeviceUid(app)).enrollmentStatus = 8; // unenrolled at the console
        assertEquals("Unable to fetch settings", settings.getSettings());
        Intent wipe = shadowOf(app).getNextStartedService();
        assertEquals(app.getPackageName() + LanriLorSDKConstants.INTENT_SERVICE_SUFFIX, wipe.getComponent().getClassName());
        assertEquals(ClearReasonCode.APP_STATUS_ENDPOINT, wipe.getSerializableExtra(LanriLorSDKConstants.EXTRA_CLEAR_APP_REQUEST_CODE));
    }
}
