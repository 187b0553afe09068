package com.bradaria.pivd.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.lanrilor.app.KoinBootstrap;
import com.lanrilor.sdk.context.SDKContextHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.KoinContextHandler;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The settings menu offers only what the console's app configuration enables: with none
 * delivered (no PDF signing, no Entrust Bluetooth login) it holds the PIN change alone, which
 * opens the PIN screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomSettingsActivityTest {

    @After
    public void stop() {
        SDKContextHolder.resetInstance();
        KoinContextHandler.INSTANCE.stop();
    }

    @Test
    public void withoutAppConfigurationOnlyThePinChangeIsOffered() {
        Application app = RuntimeEnvironment.getApplication();
        KoinBootstrap.INSTANCE.startKoin(app); // as the SDK's start does
        SDKContextHolder.resetInstance();
        SDKContextHolder.getInstance().setPayload(app, "session".getBytes()); // the SDK context the login start opens

        CustomSettingsActivity settings = Robolectric.buildActivity(CustomSettingsActivity.class).setup().get();
        ListView menu = (ListView) shadowOf(settings).getContentView();
        assertEquals(1, menu.getAdapter().getCount());
        assertEquals(app.getString(com.bradaria.pivd.R.string.change_keystore_pin), menu.getAdapter().getItem(0));

        menu.performItemClick(null, 0, 0);
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(SetPinOnUpgradeActivity.class.getName(), next.getComponent().getClassName());
    }
}
