/*
 * Drives HandlerScheduler on Robolectric's main looper, advancing its clock with idleFor and
 * counting listener calls in a field. One test expects the first firing at exactly the interval, a
 * repeat one interval later and silence after stop. The other expects a zero delay to post
 * nothing.
 */
package com.lanrilor.login.scheduler;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The session time-out timer: SessionManager schedules it with the session time-out and cancels it
 * on activity; it must fire once per elapsed interval and never after a stop.
 */
@RunWith(RobolectricTestRunner.class)
public class HandlerSchedulerTest {

    private int timeouts;
    /**
     * JUnit 4 makes a new instance for every test method, so this counter starts at zero in each
     * test.
     */
    private final HandlerScheduler.TimeoutListener listener = () -> timeouts++;

    @Test
    public void firesAfterTheIntervalAndRepeatsUntilStopped() {
        HandlerScheduler scheduler = new HandlerScheduler(listener);
        scheduler.startDelayed(60_000);

        // 59 000 ms is one second short of the 60 000 ms interval. The next 1 000 ms lands exactly
        // on it, giving the first firing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(59_000));
        assertEquals("no time-out before the interval", 0, timeouts);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_000));
        assertEquals(1, timeouts);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60_000));
        assertEquals("the time-out repeats each interval", 2, timeouts);

        scheduler.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120_000));
        assertEquals("a stopped timer stays quiet", 2, timeouts);
    }

    @Test
    public void aNonPositiveDelaySchedulesNothing() {
        HandlerScheduler scheduler = new HandlerScheduler(listener);
        scheduler.startDelayed(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        assertEquals(0, timeouts);
        // hasPending being false shows nothing was posted at all, not merely something yet to run.
        assertEquals(false, scheduler.hasPending());
    }
}
