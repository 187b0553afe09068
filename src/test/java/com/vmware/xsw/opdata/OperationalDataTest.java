/*
 * Starts operational data with the application context and records one app_start event. It then
 * reads the stored event and two startup settings back through the settings of the operational
 * data feature. Those values arrive by callback, so every read goes through await.
 */
package com.vmware.xsw.opdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.vmware.chameleon.ChameleonApplication;
import com.vmware.xsw.settings.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Operational data: startup configures the settings providers, an app event is stored for reporting. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ChameleonApplication.class)
public class OperationalDataTest {

    /**
     * Asks for a keypath up to 100 times, 50 ms apart, and returns the first non-empty value, or
     * an empty string if none came. The callback may fire during the call, so the value is checked
     * right after each request.
     */
    private static String await(String keypath) throws InterruptedException {
        Settings settings = Settings.getByName(OperationalDataStartup.FEATURE_NAME);
        String[] value = {""};
        for (int i = 0; i < 100 && value[0].isEmpty(); i++) {
            settings.getStringWithCallback(keypath, "", (kp, v, error) -> value[0] = v);
            if (value[0].isEmpty()) {
                Thread.sleep(50);
            }
        }
        return value[0];
    }

    @Test
    public void appEventReachesTheOperationalDataStore() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        OperationalDataStartup.INSTANCE.initialize(context, null);
        OperationalData.INSTANCE.generateEvent("app_start",
                new OperationalData.ProductData("com.example.app", "Example", "1.0", "7", "21.06"));

        // The stored event is JSON text, and the checks look for the event name and for the
        // product id passed to generateEvent.
        String event = await("services.opdata.activity.app");
        assertTrue(event, event.contains("\"event\":\"app_start\""));
        assertTrue(event, event.contains("\"product.id\":\"com.example.app\""));
        // Startup selected the production reporting server and the app's download directory.
        assertTrue(await("services.supercollider._.url").startsWith("https://production-collector.example/"));
        assertEquals(context.getFilesDir().getAbsolutePath(),
                await("services.opdata._.javascript.downloadDirectory"));
    }
}
