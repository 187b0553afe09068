/*
 * Registers features into a registry backed by an in-memory storage and a GA milestone filter,
 * then checks resolved states and whether a local change is taken and stored. All features are
 * registered before attach, and every query comes after it.
 */
package com.lanrilor.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanrilor.feature.milestone.MilestoneStateFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** Feature flags: the SDK's features resolve through the milestone filter and the stored local choices. */
@RunWith(RobolectricTestRunner.class)
public class FeatureRegistryTest {

    /**
     * Keeps choices in a HashMap so the test can read what the registry wrote.
     */
    private static final class MapStorage implements FeatureStorage {
        final Map<String, Boolean> values = new HashMap<>();

        @Override
        public void setEnabled(String id, boolean enabled) {
            values.put(id, enabled);
        }

        @Override
        public boolean resolveEnabled(String id, boolean defaultEnable) {
            // An id with no stored choice resolves to the caller's default; with a stored value
            // that value wins, whatever the default.
            Boolean value = values.get(id);
            return value == null ? defaultEnable : value;
        }

        @Override
        public boolean contains(String id) {
            return values.containsKey(id);
        }
    }

    @Test
    public void sdkFeaturesResolveThroughMilestoneAndLocalChoice() {
        MapStorage storage = new MapStorage();
        FeatureRegistry registry = FeatureRegistry.create(storage, new MilestoneStateFilter(FeatureChannel.GA));
        new FipsFeatureRegistrar().register(registry);
        registry.register(new Feature("preview_signing", "Preview signing", FeatureChannel.Beta, StateValue.ENABLED));
        registry.register(new Feature("ga_toggle", "GA toggle", FeatureChannel.GA, StateValue.ENABLED));
        registry.attach();

        assertTrue(registry.isEnabled(FipsFeatureRegistrar.FEATURE_ID));
        // Below the GA milestone a feature is unavailable whatever its default.
        assertEquals(StateValue.UNAVAILABLE, registry.resolveState("preview_signing").getValue());
        // FIPS refuses a local change; a GA feature that allows one takes the stored choice.
        assertFalse(registry.setFeatureEnabled(FipsFeatureRegistrar.FEATURE_ID, false));
        // The change is accepted and stored as false, so the ENABLED default no longer applies on
        // the next lookup.
        assertTrue(registry.setFeatureEnabled("ga_toggle", false));
        assertFalse(registry.isEnabled("ga_toggle"));
        assertEquals(Boolean.FALSE, storage.values.get("ga_toggle"));
    }
}
