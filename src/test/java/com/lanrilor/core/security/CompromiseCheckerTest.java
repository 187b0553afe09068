package com.lanrilor.core.security;

import static org.junit.Assert.assertNotNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.queue.TaskFuture;
import app.queue.TaskQueueManager;

@RunWith(RobolectricTestRunner.class)
public class CompromiseCheckerTest {

    @Test
    public void aRoundStartedWhileAnotherWaitsForItsCheckLetsBothFinish() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CompromiseChecker checker = new CompromiseChecker();
        // The root check queue is held, so the first round's check has not run when the second starts.
        CountDownLatch gate = new CountDownLatch(1);
        TaskQueueManager.getInstance().submitRunnable("LanriLorDetector", () -> {
            try {
                gate.await();
            } catch (InterruptedException ignored) {
            }
        });

        TaskFuture<CompromiseDetector.DetectionResult> first = checker.startDetection(context, null, null, CompromiseDetector.RootCheckType.LANRILOR_ROOT_DETECTION);
        long deadline = System.currentTimeMillis() + 10_000;
        while (!waitingForChecks() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        TaskFuture<CompromiseDetector.DetectionResult> second = checker.startDetection(context, null, null, CompromiseDetector.RootCheckType.LANRILOR_ROOT_DETECTION);
        gate.countDown();

        assertNotNull(first.get(10, TimeUnit.SECONDS));
        assertNotNull(second.get(10, TimeUnit.SECONDS));
    }

    /** Whether the checker's queue is waiting for a round's checks to finish. */
    private static boolean waitingForChecks() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey().getName().equals("Q-AWCompromiseChecker")) {
                for (StackTraceElement frame : thread.getValue()) {
                    if (frame.getClassName().equals(CountDownLatch.class.getName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
