package com.lanrilor.login.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.lanrilor.app.SdkStartRule;
import com.lanrilor.core.R;
import com.lanrilor.login.Credentials;
import com.lanrilor.login.net.FetchEulaMessage;
import com.lanrilor.login.task.ValidateCredentialsTask;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.java.KoinJavaComponent;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.console.ConsoleStandIn;

/**
 * The EULA screen the login chain opens at step 2: it shows the EULA the chain fetched, a decline
 * ends the screen without accepting, an accept goes to the console.
 */
@RunWith(RobolectricTestRunner.class)
public class SDKEulaActivityTest {

    @Rule public final SdkStartRule sdk = new SdkStartRule();

    private ConsoleStandIn console;

    @Before
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        console = new ConsoleStandIn().setEula(7, "<p>Terms of use</p>").start(0);
        // What the chain's EULA fetch step stores before it navigates to this screen (held as
        // pending while the context is idle).
        SDKDataModel model = KoinJavaComponent.get(SDKDataModel.class);
        model.setEulaState(new FetchEulaMessage.EulaContent(new JSONObject().put("EulaContentId", 7).put("EulaContent", "<p>Terms of use</p>")));
        model.setServerUrl(console.getUrl());
        SDKContextHolder.getInstance().initialize(app);
    }

    @After
    public void stop() {
        console.stop();
        SDKContextHolder.resetInstance();
        KoinJavaComponent.get(SDKDataModel.class).setServerUrl("");
    }

    @Test
    public void showsTheFetchedEulaAndDeclineEndsTheScreen() {
        SDKEulaActivity activity = Robolectric.buildActivity(SDKEulaActivity.class).setup().get();

        WebView webView = activity.findViewById(R.id.awsdk_eulatext);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Terms of use"));
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.awsdk_action_secondary_text).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    private static void waitFor(SDKEulaActivity activity) throws InterruptedException {
        for (int i = 0; i < 500 && !activity.isFinishing() && activity.getSupportFragmentManager().getFragments().isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void acceptRefusedForAnUnknownDeviceStaysThenAKnownOneIsAcknowledged() throws Exception {
        SDKEulaActivity activity = Robolectric.buildActivity(SDKEulaActivity.class).setup().get();

        // The console refuses an accept from a device it doesn't know: the failure is shown.
        activity.findViewById(R.id.awsdk_action_text).performClick();
        waitFor(activity);
        assertFalse(activity.isFinishing());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("error_dialog") != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.awsdk_action_text).getVisibility());

        // The console knows this device once its user signed in (the chain's login step).
        console.addUser("alice", "secret").addGroup("group-a");
        new ValidateCredentialsTask(RuntimeEnvironment.getApplication(), new Credentials("alice", "secret".toCharArray()),
                2, console.getUrl(), "group-a", true).execute();
        SDKEulaActivity again = Robolectric.buildActivity(SDKEulaActivity.class).setup().get();
        again.findViewById(R.id.awsdk_action_text).performClick();
        waitFor(again);

        assertTrue(again.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        ConsoleStandIn.Device device = console.getDevices().values().iterator().next();
        assertTrue(device.eulaAccepted.contains(again.getPackageName()));
    }
}
