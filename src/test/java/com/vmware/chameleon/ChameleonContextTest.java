/*
 * Starts the chameleon context through the ChameleonApplication set by @Config. It checks that a
 * second start with the same config returns false while the first context runs, and that a storage
 * path mapping is accepted.
 */
package com.vmware.chameleon;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The chameleon script context starts once from the application; a second start is refused. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ChameleonApplication.class)
public class ChameleonContextTest {

    @Test
    public void contextStartsOnceFromTheApplication() throws Exception {
        ChameleonApplication app = (ChameleonApplication) RuntimeEnvironment.getApplication();
        assertTrue(app.startChameleon(app.getDefaultConfig()));
        assertFalse(app.startChameleon(app.getDefaultConfig()));
        // get() blocks until the mapping result is available. The context is then stopped so that
        // it does not outlive the test.
        assertTrue(app.setStoragePathMapping("opdata", app.getFilesDir().getAbsolutePath()).get());
        app.stopChameleonContext();
    }
}
