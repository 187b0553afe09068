/*
 * Parses an OEM filter spec from JSON and probes the resulting IntentFilter with
 * IntentFilter.match. That call returns a non-negative code on a match and a negative NO_MATCH
 * constant naming the failed test otherwise. An empty string yields null, not an empty filter.
 * Each probe intent differs from the matching one in a single part: first the action, then the URI
 * scheme.
 */
package com.lanrilor.sdk.aidl.oem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The filter an OEM service describes in JSON becomes the IntentFilter the SDK registers: it
 * matches an intent with the described action, scheme and category and no other action.
 */
@RunWith(RobolectricTestRunner.class)
public class OEMFilterSpecTest {

    @Test
    public void jsonSpecBecomesAFilterMatchingOnlyItsActionsSchemesAndCategories() {
        assertNull(OEMFilterSpec.fromJson(""));
        IntentFilter filter = OEMFilterSpec.fromJson("{\"scheme\":[\"oem\"],\"category\":[\"android.intent.category.DEFAULT\"],"
                + "\"actions\":[\"com.oem.action.PROVISION\",\"com.oem.action.RESET\"]}").toIntentFilter();

        assertEquals(2, filter.countActions());
        Intent reset = new Intent("com.oem.action.RESET", Uri.parse("oem://device/1")).addCategory(Intent.CATEGORY_DEFAULT);
        assertTrue(filter.match(null, reset, false, "test") >= 0);
        Intent other = new Intent("com.oem.action.OTHER", Uri.parse("oem://device/1")).addCategory(Intent.CATEGORY_DEFAULT);
        // IntentFilter checks the action before the data and categories, so a wrong action reports
        // NO_MATCH_ACTION even though scheme and category fit.
        assertEquals(IntentFilter.NO_MATCH_ACTION, filter.match(null, other, false, "test"));
        Intent web = new Intent("com.oem.action.RESET", Uri.parse("https://device/1")).addCategory(Intent.CATEGORY_DEFAULT);
        assertEquals(IntentFilter.NO_MATCH_DATA, filter.match(null, web, false, "test"));
    }
}
