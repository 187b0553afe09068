package com.mideria.mcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.mideria.dialog.CompleteActivity;
import com.mideria.dialog.PinActivity;
import com.mideria.mcm_framework.R;
import com.mideria.se.ILogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The engine asks the host for input and waits: the host opens the workflow dialog, and what the
 * user enters there (or the cancel) becomes the answer of the waiting request.
 */
@RunWith(RobolectricTestRunner.class)
public class HostApplicationUITest {

    private static final ILogger NO_LOG = new ILogger() {
        @Override public boolean hostLogging() { return false; }
        @Override public void writeLog(String line) { }
        @Override public void writeLogSecret(String secret) { }
    };

    private Intent awaitStartedActivity(Future<String> request) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (request.isDone()) {
                request.get();
            }
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no dialog opened");
    }

    @Test
    public void completeScreenClosedBeforeItsTimerSendsNoResponse() {
        AtomicInteger responses = new AtomicInteger();
        BaseActivity.setResponseCallbacks(status -> responses.incrementAndGet(), null, null, null);
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), CompleteActivity.class)
                    .putExtra("CaptionText", "Done").putExtra("WorkflowType", "WorkflowTypePinUnlockDone");
            Robolectric.buildActivity(CompleteActivity.class, intent).setup().destroy();
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            assertEquals(0, responses.get());
        } finally {
            BaseActivity.setResponseCallbacks(null, null, null, null);
        }
    }

    @Test
    public void pinPromptReturnsWhatTheUserEntersAndNullWhenCancelled() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        HostThreadWrapper.getInstance().initialise(Robolectric.buildActivity(android.app.Activity.class).setup().get(), NO_LOG);
        HostApplication host = HostThreadWrapper.getInstance().getHost();
        ExecutorService engine = Executors.newSingleThreadExecutor();
        try {
            Future<String> pin = engine.submit((Callable<String>) () -> host.promptForUserPin(8, true));
            Intent dialog = awaitStartedActivity(pin);
            assertEquals(PinActivity.class.getName(), dialog.getComponent().getClassName());
            PinActivity activity = Robolectric.buildActivity(PinActivity.class, dialog).setup().get();
            assertEquals(context.getString(R.string.pin_header_title),
                    ((TextView) activity.findViewById(R.id.headerText)).getText().toString());
            ((EditText) activity.findViewById(R.id.cryptoPin)).setText("2468");
            activity.pinSubmit(null);
            assertEquals("2468", pin.get(5, TimeUnit.SECONDS));
            assertTrue(activity.isFinishing());

            Future<String> cancelled = engine.submit((Callable<String>) () -> host.promptForUserPin(8, true));
            PinActivity second = Robolectric.buildActivity(PinActivity.class, awaitStartedActivity(cancelled)).setup().get();
            second.cancelInstall();
            assertNull(cancelled.get(5, TimeUnit.SECONDS));
        } finally {
            engine.shutdownNow();
        }
    }

    @Test
    public void answerGivenBeforeTheHostWaitsStillReleasesIt() throws Exception {
        HostApplication host = new HostApplication();
        host.unlock();
        ExecutorService engine = Executors.newSingleThreadExecutor();
        try {
            engine.submit(host::lock).get(5, TimeUnit.SECONDS);
        } finally {
            engine.shutdownNow();
        }
    }
}
