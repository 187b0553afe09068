package com.mideria.myIDSecurityLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The PIN retry count is stored hashed with the unique id; a new unique id gives new hashes.
 */
@RunWith(RobolectricTestRunner.class)
public class KSAccessTest {

    @After
    public void tearDown() {
        KSAccess.setPackageContext(null);
    }

    @Test
    public void pinIsNotBlockedAfterUniqueIdChanges() {
        Context context = RuntimeEnvironment.getApplication();
        KSAccess.setPackageContext(context);
        KSAccess ksAccess = new KSAccess(context);
        ksAccess.setUniqueID("first-device");
        ksAccess.setPassword("1234", false);
        assertEquals(5, ksAccess.getPinRetryCount());

        ksAccess.setUniqueID("second-device");
        ksAccess.setPassword("1234", false);

        assertFalse(ksAccess.pinBlocked());
        assertEquals(5, ksAccess.getPinRetryCount());
    }
}
