package com.lanrilor.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import standin.agent.AgentSdkService;

@RunWith(RobolectricTestRunner.class)
public class SDKManagerTest {

    @After
    public void unbind() throws Exception {
        AgentBinding.release(RuntimeEnvironment.getApplication());
    }

    @Test
    public void clientCallsReachTheBoundAgent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AgentSdkService.enroll(app, "console.test", 8443, "group-7", "PROFILE_OWNER");
        // Android would bind to the agent app's service; here the stand-in's binder is handed out.
        IBinder binder = Robolectric.setupService(AgentSdkService.class).onBind(null);
        Intent bindIntent = new Intent(LanriLorSDKConstants.SDK_SERVICE_ACTION).setPackage(SDKManager.getBindingPackageName(app));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent,
                new ComponentName(app, AgentSdkService.class), binder);

        ExecutorService worker = Executors.newSingleThreadExecutor();
        Future<SDKManager> init = worker.submit(() -> SDKManager.init(app));
        while (!init.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        SDKManager manager = init.get();
        worker.shutdown();

        assertEquals("PROFILE_OWNER", ServiceClient.getInstance().getDeviceStatus());
        assertEquals("group-7", manager.getGroupId());
        assertEquals(8443, manager.getServerPort());
        assertEquals(AnchorAppEnrollmentState.PROFILE_OWNER, manager.getAnchorAppEnrollmentStatus());
        assertEquals(app.getPackageName(), SDKManager.getCurrentEnrolledAnchorAppPackage(app));
    }
}
