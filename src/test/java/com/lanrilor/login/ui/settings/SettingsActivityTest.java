package com.lanrilor.login.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.lanrilor.app.KoinBootstrap;
import com.lanrilor.keymanagement.keychain.KeyChainSDKContext;
import com.lanrilor.login.ui.activity.SDKSplashActivity;
import com.lanrilor.sdk.context.SDKContextHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.KoinContextHandler;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Settings is guarded like every SDK screen: opened with no signed-in session, it sends the user to
 * the login splash (a new task), and it hosts the settings list.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Before
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        KoinBootstrap.INSTANCE.startKoin(app);
        SDKContextHolder.setFactory(new KeyChainSDKContext.KeyChainSDKContextProvider());
        SDKContextHolder.getInstance().onAppStart(app);
    }

    @After
    public void stop() {
        KoinContextHandler.INSTANCE.stop();
    }

    @Test
    public void withoutASessionTheLoginSplashOpens() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        Intent login = shadowOf(settings).getNextStartedActivity();
        assertEquals(SDKSplashActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, login.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertNotNull(settings.getSupportFragmentManager().findFragmentByTag(
                com.lanrilor.login.ui.settings.views.SettingsHostFragment.class.getName()));
    }
}
