package com.lanrilor.sdk.context;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.KoinContextHandler;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.lanrilor.app.KoinBootstrap;
import com.lanrilor.sdk.context.awsdkcontext.lifecycle.DestroyPolicy;

/**
 * The SDK context as the app starts it: idle (refusing preferences, schedules and destroys) until
 * the payload (the passcode) is set; on the next start the same passcode opens it again and another
 * passcode does not.
 */
@RunWith(RobolectricTestRunner.class)
public class SDKContextImplTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() {
        SDKContextHolder.resetInstance();
        KoinBootstrap.INSTANCE.startKoin(app);
    }

    @After
    public void stop() {
        SDKContextHolder.getInstance().clearCache();
        KoinContextHandler.INSTANCE.stop();
        SDKContextHolder.resetInstance();
    }

    @Test
    public void payloadStartsTheContextThatOnlyTheSamePasscodeReopens() {
        SDKContext context = SDKContextHolder.getInstance();
        assertEquals(SDKContext.State.IDLE, context.getState());
        assertThrows(SDKContextException.class, () -> context.getPreferences("store"));
        assertThrows(SDKContextException.class, () -> context.scheduleSdkSettingsFetch(60_000));
        assertFalse(context.shouldDestroy(DestroyPolicy.Event.FORCE_CLOSE_ALL));

        context.setPayload(app, "passcode-1".getBytes());
        assertEquals(SDKContext.State.INITIALIZED, context.getState());
        // SESSION_LOCK is not in the default destroy policy.
        assertFalse(context.shouldDestroy(DestroyPolicy.Event.SESSION_LOCK));

        // The next start of the app: a new context opens with the same passcode, not with another one.
        SDKContextHolder.resetInstance();
        SDKContext restarted = SDKContextHolder.getInstance();
        restarted.setPayload(app, "passcode-1".getBytes());
        assertEquals(SDKContext.State.INITIALIZED, restarted.getState());

        SDKContextHolder.resetInstance();
        SDKContext wrong = SDKContextHolder.getInstance();
        assertThrows(SDKContextException.class, () -> wrong.setPayload(app, "passcode-2".getBytes()));
        assertEquals(SDKContext.State.IDLE, wrong.getState());
    }

    @Test
    public void credentialKeyIsReadBackOnTheNextStart() {
        SDKContextHolder.getInstance().setPayload(app, "passcode-1".getBytes());
        CredentialKeyHolder.instance = null;
        byte[] key = CredentialKeyHolder.getInstance().getKey(app).clone(); // a new key, persisted wrapped

        SDKContextHolder.resetInstance();
        SDKContextHolder.getInstance().setPayload(app, "passcode-1".getBytes());
        CredentialKeyHolder.instance = null;
        assertArrayEquals(key, CredentialKeyHolder.getInstance().getKey(app));
        CredentialKeyHolder.instance = null;
    }
}
