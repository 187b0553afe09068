package com.lanrilor.feature

/**
 * Open base that registers nothing; subclasses call super and add their own features.
 */
open class DefaultFeatureRegistrar : FeatureRegistrar {
    override fun register(registry: FeatureRegistry) {
        // Default implementation registers no features
    }
}
