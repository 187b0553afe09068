package com.lanrilor.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.lanrilor.sdk.profile.ProfileCallback;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.agent.AgentSdkService;

@RunWith(RobolectricTestRunner.class)
public class ProfileManagerTest {

    @After
    public void unbind() throws Exception {
        AgentBinding.release(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aProfileArrivingWhereThereWasNoneIsReportedToListeners() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AgentSdkService.enroll(app, "console.test", 443, "group-7", "PROFILE_OWNER");
        AgentBinding.serve(app);

        // The agent holds no profile yet, so the manager starts without one.
        ProfileManager manager = ProfileManager.getInstance(AgentBinding.init(app));
        List<String> changedGroups = new ArrayList<>();
        ProfileCallback callback = (profile, changes) -> changedGroups.addAll(changes.keySet());
        manager.registerCallback(callback);

        app.getSharedPreferences("agent_standin", Context.MODE_PRIVATE).edit().putString("sdkProfile",
                "{\"name\":\"p\",\"uuid\":\"u\",\"groups\":[{\"type\":\"Passcode\",\"uuid\":\"g\",\"settings\":[{\"name\":\"length\",\"value\":\"6\"}]}]}").commit();
        manager.notifyProfileChanged();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[Passcode]", changedGroups.toString());
    }
}
