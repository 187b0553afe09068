/*
 * Sends one MyID provisioning request through MideriaDelegate and expects it to stop at the
 * licence check. A main-looper Handler records the what code of each message, and idling the
 * looper delivers whatever was posted. The expected outcome is exactly one message with code 302,
 * no keychain entries and no started activity. release is in a finally block, so it runs even when
 * an assert fails.
 */
package com.bradaria.pivd.mideria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mideria.ProvisionLink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * MyID activation stops at the library's licence check: the provisioning request is answered
 * with the failure message and no identity is exported.
 */
@RunWith(RobolectricTestRunner.class)
public class MideriaDelegateTest {

    @Test
    public void provisioningEndsAtTheLicenceCheck() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<Integer> received = new ArrayList<>();
        // The handler keeps only msg.what, in arrival order, so the list equality below checks
        // both the code and that no other message came.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                received.add(msg.what);
            }
        };
        MideriaDelegate delegate = MideriaDelegate.getInstance(context, handler);
        try {
            delegate.provisionIdentity(new ProvisionLink("myidmcm://myid.example/provision?job=7"));
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(List.of(302), received);
            assertTrue(delegate.getKeychainEntries().isEmpty());
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        } finally {
            delegate.release();
        }
    }
}
