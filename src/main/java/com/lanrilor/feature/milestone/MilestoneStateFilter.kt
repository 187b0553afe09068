/*
 * Resolves feature state by forcing any feature whose channel ranks below a configured milestone
 * to unavailable, with its properties cleared and its expiry set to zero. It also keeps a registry
 * of config-change listeners.
 */
package com.lanrilor.feature.milestone

import com.lanrilor.feature.Feature
import com.lanrilor.feature.FeatureChannel
import com.lanrilor.feature.FeatureState
import com.lanrilor.feature.StateValue

class MilestoneStateFilter(leastStableMilestone: FeatureChannel) : ConfigChangeRegistry {
    /**
     * A synchronized list, so listeners can be added and removed from any thread.
     */
    private val listeners: MutableList<ConfigChangeRegistry.ConfigChangeListener> =
        java.util.Collections.synchronizedList(mutableListOf())
    private val milestone = leastStableMilestone


    override fun addListener(configChangeListener: ConfigChangeRegistry.ConfigChangeListener) {
        listeners.add(configChangeListener)
    }

    override fun removeListener(configChangeListener: ConfigChangeRegistry.ConfigChangeListener) {
        listeners.remove(configChangeListener)
    }

    override fun resolve(builder: FeatureState.StateBuilder, feature: Feature) {
        // Enum declaration order decides the outcome: a channel with ordinal 0 against a milestone
        // with ordinal 2 is filtered, while equal ordinals pass unchanged.
        if (feature.channel.ordinal < milestone.ordinal) {
            // A state that is already unavailable is left alone, so its existing properties and
            // expiry stay as they are.
            if (builder.value != StateValue.UNAVAILABLE) {
                builder.value = StateValue.UNAVAILABLE
                builder.clearProperties()
                builder.expiry = 0
            }
        }
    }
}
