package com.bradaria.pivd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.bradaria.pivd.PdfSigningModule;
import com.bradaria.pivd.R;
import com.bradaria.pivd.fragment.PureBredActivationFragment;
import com.bradaria.pivd.fragment.SetPinFragment;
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
import org.robolectric.android.controller.ActivityController;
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

    /** The user leaves the screen while the import runs: the PIN screen still follows when it ends. */
    @Test
    public void importEndingAfterTheScreenWasLeftOpensThePinScreen() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        KoinBootstrap.INSTANCE.startKoin(app);
        loadKoinModules(List.of(CredentialsModuleKt.getCredentialsModule(), PdfSigningModule.getModule()));
        SDKContextHolder.resetInstance();
        SDKContextHolder.getInstance().setPayload(app, "session".getBytes());

        ActivityController<PureBredActivationActivity> controller = Robolectric.buildActivity(PureBredActivationActivity.class).create().start();
        shadowOf(Looper.getMainLooper()).idle();
        PureBredActivationActivity activity = controller.get();
        activity.findViewById(R.id.btn_purebred_add_cert).performClick();
        ((PureBredActivationFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container)).alias("granted");
        shadowOf(Looper.getMainLooper()).idle(); // the last alias is granted: the import starts
        controller.saveInstanceState(new Bundle()).stop();

        for (int i = 0; i < 500 && !(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SetPinFragment); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SetPinFragment);
    }
}
