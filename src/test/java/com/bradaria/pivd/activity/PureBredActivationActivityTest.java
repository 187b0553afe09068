package com.bradaria.pivd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.bradaria.pivd.PdfSigningModule;
import com.bradaria.pivd.R;
import com.lanrilor.app.KoinBootstrap;
import com.lanrilor.sdk.context.SDKContextHolder;

import credentials.manager.CredentialsModuleKt;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.KoinContextHandler;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.koin.core.context.ContextFunctionsKt.loadKoinModules;

/**
 * Purebred activation, picked from the provider list: when the Purebred app shares no credential
 * aliases (it is not installed or has provisioned nothing), the screen asks the user to open it
 * first, and the add button starts no key chooser.
 */
@RunWith(RobolectricTestRunner.class)
public class PureBredActivationActivityTest {

    @After
    public void stop() {
        SDKContextHolder.resetInstance();
        KoinContextHandler.INSTANCE.stop();
    }

    @Test
    public void withoutPurebredAliasesTheUserIsSentToThePurebredApp() {
        Application app = RuntimeEnvironment.getApplication();
        KoinBootstrap.INSTANCE.startKoin(app); // as the SDK's start does; PIVDApplication adds its modules
        loadKoinModules(List.of(CredentialsModuleKt.getCredentialsModule(), PdfSigningModule.getModule()));
        SDKContextHolder.resetInstance();
        SDKContextHolder.getInstance().setPayload(app, "session".getBytes()); // the SDK context the login start opens

        PureBredActivationActivity activity = Robolectric.buildActivity(PureBredActivationActivity.class).create().start().get(); // not resumed: the login guard's resume (SDK session) is not under test
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.launch_purebred), ShadowToast.getTextOfLatestToast());

        shadowOf(app).clearNextStartedActivities();
        activity.findViewById(R.id.btn_purebred_add_cert).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
