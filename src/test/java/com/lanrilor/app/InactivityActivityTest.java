package com.lanrilor.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The inactivity time-out an app screen gets by extending InactivityActivity: no interaction for
 * the period calls onInactivity, and again every period after; an interaction starts the period over.
 */
@RunWith(RobolectricTestRunner.class)
public class InactivityActivityTest {

    /** An app screen on the SDK's inactivity base, as an app writes one. */
    public static class AppScreen extends InactivityActivity {
        int inactive;

        public AppScreen() {
            super(5, TimeUnit.SECONDS);
        }

        @Override
        public void onInactivity() {
            inactive++;
        }
    }

    @Test
    public void firesAfterEachIdlePeriodAndInteractionStartsItOver() {
        AppScreen screen = Robolectric.buildActivity(AppScreen.class).setup().get();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        screen.onUserInteraction();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(0, screen.inactive);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, screen.inactive);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(2, screen.inactive);
    }
}
