package com.lanrilor.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import standin.agent.AgentSdkService;

/**
 * The agent stand-in's SDK service as the one the app binds to, and the end of that binding. The
 * binding and SDKManager's client are kept for the process, so a test that binds releases them
 * after it, and the next test binds its own app to its own agent.
 */
public final class AgentBinding {

    private AgentBinding() {
    }

    public static void serve(Application app) {
        IBinder binder = Robolectric.setupService(AgentSdkService.class).onBind(null);
        Intent bindIntent = new Intent(LanriLorSDKConstants.SDK_SERVICE_ACTION).setPackage(SDKManager.getBindingPackageName(app));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent,
                new ComponentName(app, AgentSdkService.class), binder);
    }

    /**
     * SDKManager.init waits for the binding, which is delivered on the main thread, so it runs on
     * a worker while the main looper is idled.
     */
    public static SDKManager init(Application app) throws Exception {
        ExecutorService worker = Executors.newSingleThreadExecutor();
        Future<SDKManager> init = worker.submit(() -> SDKManager.init(app));
        while (!init.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        worker.shutdown();
        return init.get();
    }

    public static void release(Application app) throws Exception {
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            connection.onServiceDisconnected(null);
        }
        Field instance = SDKManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
