package com.lanrilor.login.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.lanrilor.app.SdkStartRule;
import com.lanrilor.core.R;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.simplifiedenrollment.views.AWInputField;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import stubs.console.ConsoleStandIn;

/**
 * The e-mail screen the login chain opens at step 6: an address whose domain the auto-discovery
 * service (pointed at a loopback stand-in) doesn't know sends the user to the server screen, and
 * the server and group set up there end the e-mail screen with them.
 */
@RunWith(RobolectricTestRunner.class)
public class SDKEmailValidationActivityTest {

    @Rule public final SdkStartRule sdk = new SdkStartRule();

    private ConsoleStandIn discovery;

    @Before
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SDKContextHolder.getInstance().initialize(app);
        discovery = new ConsoleStandIn().start(0);
        System.setProperty("lanrilor.autodiscovery.url", discovery.getUrl());
    }

    @After
    public void stop() {
        System.clearProperty("lanrilor.autodiscovery.url");
        discovery.stop();
    }

    @Test
    public void unknownDomainLeadsToTheServerScreenWhoseResultEndsThisOne() throws Exception {
        ActivityController<SDKEmailValidationActivity> controller = Robolectric.buildActivity(SDKEmailValidationActivity.class).setup();
        SDKEmailValidationActivity activity = controller.get();
        ((AWInputField) activity.findViewById(R.id.awsdk_first)).getEditText().setText("alice@unknown.example.test");
        activity.findViewById(R.id.awsdk_action_text).performClick();

        // The lookup finishes off the main thread, so the test polls up to 250 times at 20 ms
        // (about 5 s), idling the main looper each time to run posted work; if nothing starts,
        // server stays null and the next line throws.
        ShadowActivity.IntentForResult server = null;
        for (int i = 0; i < 250 && server == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            server = shadowOf(activity).getNextStartedActivityForResult();
        }
        assertEquals(SDKServerURLActivity.class.getName(), server.intent.getComponent().getClassName());
        // The server screen is expected under request code 5; the result delivered below must
        // carry the same intent for the screen to match it.
        assertEquals(5, server.requestCode);
        assertTrue(discovery.getRequests().toString(), discovery.getRequests().contains("GET /autodiscovery/awmdmsdk/v1/domain/unknown.example.test"));

        // An OK result with an empty intent is enough for the e-mail screen to finish; no extras
        // are needed.
        shadowOf(activity).receiveResult(server.intent, Activity.RESULT_OK, new Intent());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
