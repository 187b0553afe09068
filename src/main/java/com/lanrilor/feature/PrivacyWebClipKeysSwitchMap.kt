package com.lanrilor.feature

/**
 * Holds the feature registry the privacy web-clip keys are switched by; the feature module hands
 * it over once SDK and app features are registered.
 */
object PrivacyWebClipKeysSwitchMap {

    @Volatile
    var registry: FeatureRegistry? = null
        private set

    @JvmStatic
    fun initialize(registry: FeatureRegistry?) {
        this.registry = registry
    }
}
