package com.lanrilor.login.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanrilor.app.KoinBootstrap;
import com.lanrilor.keymanagement.unifiedpin.UnifiedPinContextImpl;
import com.lanrilor.keymanagement.unifiedpin.contract.AttemptCounter;
import com.lanrilor.keymanagement.unifiedpin.contract.ChangePasscodeIntents;
import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinComponent;
import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinController;
import com.lanrilor.keymanagement.unifiedpin.escrow.EscrowKeyManager;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.TokenKeyManager;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.TokenManager;
import com.lanrilor.login.SDKLoginHelper;
import com.lanrilor.login.SDKLoginSettingsHelper;
import com.lanrilor.login.ui.jsonmodel.AuthMetaData;
import com.lanrilor.login.ui.jsonmodel.PasscodeHistory;
import com.lanrilor.login.ui.jsonmodel.PasscodeSettingMetadata;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.KoinContextHandler;
import org.koin.java.KoinJavaComponent;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;

/**
 * The session as the app keeps it while the user works: each activity on an authenticated session
 * passes through resetSession. The app stands in for the program's Application as its unified PIN
 * component (UnifiedPinContextImpl), which the account's state is read through.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SessionManagerTest.PinApp.class)
public class SessionManagerTest {

    /** The app as the unified PIN component, as the program's Application is. */
    public static class PinApp extends Application implements UnifiedPinComponent {
        private final UnifiedPinComponent pin = new UnifiedPinContextImpl(this);
        @Override public UnifiedPinController getPinController() { return pin.getPinController(); }
        @Override public Intent getLaunchIntent() { return pin.getLaunchIntent(); }
        @Override public TokenManager getTokenStore() { return pin.getTokenStore(); }
        @Override public TokenKeyManager getKeyManager() { return pin.getKeyManager(); }
        @Override public ChangePasscodeIntents getChangePasscodeIntents() { return pin.getChangePasscodeIntents(); }
        @Override public EscrowKeyManager getEscrowManager() { return pin.getEscrowManager(); }
        @Override public AttemptCounter getAttemptCounter() { return pin.getAttemptCounter(); }
    }

    private final PinApp app = (PinApp) RuntimeEnvironment.getApplication();

    @Before
    public void start() {
        KoinBootstrap.INSTANCE.startKoin(app);
        SDKContextHolder.getInstance().setPayload(app, "1357".getBytes()); // unlocked, as after sign-in
        // what a sign-in leaves in the key storage (SDKLoginSettingsHelper.saveAuthState)
        app.getKeyManager().getStorage().setUserId(System.currentTimeMillis());
    }

    @After
    public void stop() {
        SDKLoginSettingsHelper.resetInstance(); // the account it holds is this test's
        KoinContextHandler.INSTANCE.stop();
        SDKContextHolder.resetInstance();
    }

    @Test
    public void activityOnAnAuthenticatedSessionRenewsItsAuthTime() throws Exception {
        SDKDataModel model = KoinJavaComponent.get(SDKDataModel.class);
        SessionManager manager = new SessionManager(app);
        manager.setAuthenticated(true);
        long signedIn = model.getAccount().getLastUserAuthTime();

        Thread.sleep(10);
        manager.resetSession(); // user activity, as the app's resetSession passes it on

        assertTrue(model.getAccount().isAuthenticated());
        assertTrue("the session timeout counts from the last activity", model.getAccount().getLastUserAuthTime() > signedIn);
    }

    @Test
    public void theSessionTimerRunsForThePasscodeTimeout() {
        // the account's policy as the sign-in stores it: a session times out after 1 minute
        PasscodeSettingMetadata policy = new PasscodeSettingMetadata(0, 0, 0, 0, 0, true, 0, 0, 1);
        app.getKeyManager().getStorage().setAuthMetaData(new AuthMetaData(new PasscodeHistory(new ArrayList<>()), null, policy,
                0, false, 0, 0, false, System.currentTimeMillis(), app.getPackageName(), "app"));
        int[] timeouts = new int[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { timeouts[0]++; }
        }, new IntentFilter(SDKLoginHelper.AUTHENTICATION_TIME_OUT_ACTION));

        new SessionManager(app).resetSession();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));

        assertEquals(1, timeouts[0]);
    }
}
