package com.lanrilor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.security.Security;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.KoinContextHandler;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.bradaria.pivd.LanriLorSDKIntentService;
import com.lanrilor.app.KoinBootstrap;
import com.lanrilor.core.compliance.ComplianceManager;
import com.lanrilor.crypto.provider.AWSecurityProvider;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.shareddevice.ClearReasonCode;

/**
 * The app wipe: a clear-app-data request goes to the manifest's LanriLorSDKIntentService, which
 * clears the SDK's stored state (master key included) and leaves a fresh, idle SDK context.
 */
@RunWith(RobolectricTestRunner.class)
public class LanriLorSDKBaseIntentServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() {
        SDKContextHolder.resetInstance();
        KoinBootstrap.INSTANCE.startKoin(app);
        // As the app's start does (AWSDKApplicationDelegate): the SDK key store's provider, the compliance
        // manager and WorkManager (the manifest turns its initializer off).
        Security.insertProviderAt(new AWSecurityProvider(app), 1);
        ComplianceManager.INSTANCE.initialize(app);
        try {
            WorkManager.getInstance(app);
        } catch (IllegalStateException notYetStarted) {
            WorkManager.initialize(app, new Configuration.Builder().setExecutor(Runnable::run).build());
        }
    }

    @After
    public void stop() {
        Security.removeProvider(new AWSecurityProvider(app).getName());
        KoinContextHandler.INSTANCE.stop();
        SDKContextHolder.resetInstance();
    }

    @Test
    public void clearAppDataRequestWipesStoredStateAndResetsTheContext() {
        SDKContext before = SDKContextHolder.getInstance();
        before.setPayload(app, "passcode-1".getBytes());

        new LanriLorSDKServiceIntentHelper(app).clearAppData(ClearReasonCode.APP_STATUS_ENDPOINT);
        Intent request = shadowOf(app).getNextStartedService();
        assertNotNull(request);
        assertEquals(app.getPackageName() + LanriLorSDKConstants.INTENT_SERVICE_SUFFIX, request.getComponent().getClassName());
        LanriLorSDKIntentService service = Robolectric.buildService(LanriLorSDKIntentService.class, request).create().get();
        service.onHandleIntent(request);

        SDKContext after = SDKContextHolder.getInstance();
        assertNotSame(before, after);
        assertEquals(SDKContext.State.IDLE, after.getState());
        // The master key went with the wipe: a new passcode now opens a new store.
        after.setPayload(app, "passcode-2".getBytes());
        assertEquals(SDKContext.State.INITIALIZED, after.getState());
    }
}
