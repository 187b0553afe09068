package com.lanrilor.sdk;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        AgentBinding.serve(app);

        SDKManager manager = AgentBinding.init(app);

        assertEquals("PROFILE_OWNER", ServiceClient.getInstance().getDeviceStatus());
        assertEquals("group-7", manager.getGroupId());
        assertEquals(8443, manager.getServerPort());
        assertEquals(AnchorAppEnrollmentState.PROFILE_OWNER, manager.getAnchorAppEnrollmentStatus());
        assertEquals(app.getPackageName(), SDKManager.getCurrentEnrolledAnchorAppPackage(app));
    }
}
