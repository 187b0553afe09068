package com.lanrilor.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Messenger;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The session bundle kept across process death: the service's SET work stores it and arms the
 * alarm that carries it; after the process loses it, a GET fires that alarm, the manifest's
 * receiver restores the bundle and the reply reaches the asking handler.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionDataStorageServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aBundleLostWithTheProcessComesBackFromTheAlarm() throws Exception {
        SessionDataStorageService service = Robolectric.setupService(SessionDataStorageService.class);
        Bundle token = new Bundle();
        token.putString("pin", "4711");
        service.onHandleWork(new Intent(SessionDataStorageService.SET_ACTION)
                .putExtra(SessionDataStorageService.NAME_KEY, "unified_pin_token")
                .putExtra(SessionDataStorageService.DATA_KEY, token));
        assertTrue(SessionDataStorageWorkerReceiver.isAlarmScheduled(app));

        SessionDataStorageService.setSessionData(new Bundle()); // a new process starts empty

        AtomicReference<Bundle> reply = new AtomicReference<>();
        SessionDataStorageService.SessionDataHandler handler = new SessionDataStorageService.SessionDataHandler(Looper.getMainLooper()) {
            @Override
            protected void onDataReceived(String name, Bundle data) {
                reply.set(data);
            }
        };
        ExecutorService worker = Executors.newSingleThreadExecutor(); // job work runs off the main thread
        Future<?> get = worker.submit(() -> service.onHandleWork(new Intent(SessionDataStorageService.GET_ACTION)
                .putExtra(SessionDataStorageService.NAME_KEY, "unified_pin_token")
                .putExtra("messenger", new Messenger(handler))));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        long deadline = System.currentTimeMillis() + 10_000;
        while (!get.isDone() && System.currentTimeMillis() < deadline) {
            ShadowAlarmManager.ScheduledAlarm due = shadowOf(alarms).getNextScheduledAlarm();
            if (due != null && due.triggerAtTime < SystemClock.elapsedRealtime() + 1000) {
                due.operation.send(); // the retry the GET armed goes off
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        get.get();
        worker.shutdown();
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(reply.get());
        assertEquals("4711", reply.get().getString("pin"));
    }

    @Test
    public void clearingTheLastBundleCancelsTheAlarm() {
        SessionDataStorageService service = Robolectric.setupService(SessionDataStorageService.class);
        Bundle token = new Bundle();
        token.putString("pin", "4711");
        service.onHandleWork(new Intent(SessionDataStorageService.SET_ACTION)
                .putExtra(SessionDataStorageService.NAME_KEY, "unified_pin_token")
                .putExtra(SessionDataStorageService.DATA_KEY, token));
        assertTrue(new SessionDataClient(app, "unified_pin_token", Looper.getMainLooper()).hasData());

        service.onHandleWork(new Intent(SessionDataStorageService.SET_ACTION)
                .putExtra(SessionDataStorageService.NAME_KEY, "unified_pin_token"));

        assertFalse(SessionDataStorageWorkerReceiver.isAlarmScheduled(app));
        assertNull(SessionDataStorageService.getSessionData().getBundle("unified_pin_token"));
    }
}
