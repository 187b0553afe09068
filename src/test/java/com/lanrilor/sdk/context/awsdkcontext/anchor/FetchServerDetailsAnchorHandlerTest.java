package com.lanrilor.sdk.context.awsdkcontext.anchor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.lanrilor.app.SdkStartRule;
import com.lanrilor.crypto.CipherStore;
import com.lanrilor.sdk.AgentBinding;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.configuration.ConfigurationFlags;
import com.lanrilor.sdk.configuration.SettingsCallback;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModelImpl;
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations;
import com.lanrilor.sdk.context.awsdkcontext.handlers.SDKBaseHandler;
import com.lanrilor.sdk.context.awsdkcontext.login.ManagedAppChain;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;

import standin.agent.AgentSdkService;

@RunWith(RobolectricTestRunner.class)
@Config(application = FetchServerDetailsAnchorHandlerTest.ChainApp.class)
public class FetchServerDetailsAnchorHandlerTest {

    /** The app as the login chain's config, as the program's Application is. */
    public static class ChainApp extends Application implements ManagedAppChain.ChainConfig {
        @Override public byte[] getPassword() { return new byte[0]; }
        @Override public Context getContext() { return this; }
        @Override public CipherStore getCipher() { return null; }
        @Override public boolean isSettingsRequired() { return false; }
        @Override public int getTimeoutMillis() { return TIMEOUT_30_MINUTES; }
        @Override public List<SDKBaseHandler> getListeners(SdkContextOperations.ResultCallback resultCallback) { return Collections.emptyList(); }
        @Override public int getRetryCount() { return 0; }
        @Override public int getRefreshInterval() { return 0; }
        @Override public String getConfigType() { return ""; }
        @Override public String getGroupId() { return null; }
        @Override public String getSettingsEndpointPath() { return null; }
        @Override public SettingsCallback getHandler() { return null; }
        @Override public boolean isEnrolled() { return true; }
        @Override public ConfigurationFlags getFlags() { return null; }
        @Override public boolean isPromptRequired() { return false; }
    }

    @Rule
    public final SdkStartRule sdkStart = new SdkStartRule();

    @After
    public void unbind() throws Exception {
        AgentBinding.release(RuntimeEnvironment.getApplication());
    }

    @Test
    public void anActiveSsoModeOfTheAnchorAppIsStoredAsSso() throws Exception {
        ChainApp app = (ChainApp) RuntimeEnvironment.getApplication();
        AgentSdkService.enroll(app, "console.test", 443, "group-7", "PROFILE_OWNER");
        app.getSharedPreferences("agent_standin", Context.MODE_PRIVATE).edit().putString("ssoStatus", "SUCCESS").commit();
        AgentBinding.serve(app);

        // The mode is read as the handler sets it: with the SDK idle here, the console store keeps
        // an applied value only until its write to the provider is refused in the background.
        final String[] reached = new String[1];
        final String[] stored = new String[1];
        SDKDataModel model = new SDKDataModelImpl(app) {
            @Override public void setAuthMode(String authMode) {
                stored[0] = authMode;
                super.setAuthMode(authMode);
            }
        };
        FetchServerDetailsAnchorHandler handler = new FetchServerDetailsAnchorHandler(app, new SdkContextOperations.ResultCallback() {
            @Override public void onResult(int requestId, Object result) { }
            @Override public void onError(LanriLorSDKException e) { reached[0] = "error " + e.getStatusCode(); }
        }, false);
        handler.setNext(new SDKBaseHandler() {
            @Override public void handle(SDKDataModel sdkData) { reached[0] = String.valueOf(stored[0]); }
        });
        handler.handle(model);
        for (int i = 0; i < 500 && reached[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertEquals("sso", reached[0]);
    }
}
