package com.lanrilor.login.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lanrilor.app.SdkStartRule;
import com.lanrilor.login.ui.activity.SDKSplashActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Settings is guarded like every SDK screen: opened with no signed-in session, it sends the user to
 * the login splash (a new task), and it hosts the settings list.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Rule public final SdkStartRule sdk = new SdkStartRule();

    @Test
    public void withoutASessionTheLoginSplashOpens() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        Intent login = shadowOf(settings).getNextStartedActivity();
        assertEquals(SDKSplashActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, login.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertNotNull(settings.getSupportFragmentManager().findFragmentByTag(
                com.lanrilor.login.ui.settings.views.SettingsHostFragment.class.getName()));
    }

    @Test
    public void afterRecreationBackGoesToTheRestoredHost() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().recreate().get();

        assertSame(settings.getSupportFragmentManager().findFragmentByTag(
                com.lanrilor.login.ui.settings.views.SettingsHostFragment.class.getName()), settings.contentFragment);
        settings.onBackPressed();
    }
}
