package app.feature.registry

import com.lanrilor.feature.FeatureRegistry

/**
 * Keeps the feature registries that were attached, most recent last.
 */
object RegistryTracker {

    private val registries = mutableListOf<FeatureRegistry>()

    @JvmStatic
    @Synchronized
    fun track(registry: FeatureRegistry) {
        registries.remove(registry)
        registries.add(registry)
    }
}
