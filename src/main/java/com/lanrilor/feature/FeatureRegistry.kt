/*
 * Keeps a map of features by id and gives each a cached state, built from its default and then
 * refined by a local extension, an optional attached extension and stored choices. Queries go
 * through resolveState, which reuses a feature's cached state until its expiry passes and
 * otherwise recomputes and stores it through forceResolve. A config-change listener, which attach
 * adds to the extensions, re-runs resolveState for every feature. replaceExtension swaps the
 * attached extension and recomputes all states regardless of expiry. A companion object holds the
 * most recently created registry.
 */
package com.lanrilor.feature

import app.feature.registry.RegistryTracker
import com.lanrilor.feature.milestone.ConfigChangeRegistry
import kotlin.jvm.JvmStatic

class FeatureRegistry(private val featureStorage: FeatureStorage,
                      private val localExtension: ConfigChangeRegistry) {

    private val features = mutableMapOf<String, Feature>()
    private var attachedExtension: ConfigChangeRegistry? = null

    /**
     * The steps run in a fixed order and stop as soon as the state is UNAVAILABLE, so a later step
     * can never revive a feature that an earlier one ruled out. If storage holds the id, the
     * stored choice then overwrites whatever value the extensions set.
     */
    private val resolver = object : StateResolver {

        override fun resolve(stateBuilder: FeatureState.StateBuilder, feature: Feature) {
            if (stateBuilder.value == StateValue.UNAVAILABLE) return
            localExtension.resolve(stateBuilder, feature)
            if (stateBuilder.value == StateValue.UNAVAILABLE) return
            attachedExtension?.resolve(stateBuilder, feature)
            if (stateBuilder.value == StateValue.UNAVAILABLE) return

            val featureId = feature.featureId
            //No further storage state
            if (!featureStorage.contains(featureId)) {
                return
            }

            // The default's enabled flag is passed to resolveEnabled along with the id.
            val enable = featureStorage.resolveEnabled(featureId, feature.defaultStateValue.isEnabled)
            stateBuilder.value = if (enable) {
                StateValue.ENABLED
            } else {
                StateValue.DISABLED
            }
        }

    }

    private val extensionListener = object : ConfigChangeRegistry.ConfigChangeListener {
        // This goes through resolveState, so a feature whose cached state has not expired keeps
        // that state.
        override fun onConfigChanged() {
            for (feature in getFeatures()) {
                resolveState(feature.featureId)
            }
        }
    }

    // True while the cached state is still valid, i.e. its expiry lies in the future.
    private fun isExpired(internalState: FeatureState): Boolean {
        return with(internalState) {
            expire > Clock.now()
        }
    }

    fun register(feature: Feature) {
        features[feature.featureId] = feature
        resolveState(feature.featureId)
    }

    fun setFeatureEnabled(featureId: String, enable: Boolean): Boolean {
        val feature = features[featureId]
        if (feature == null || !feature.isLocalEnablementAllowed) return false
        featureStorage.setEnabled(featureId, enable)
        val state = resolveState(featureId)
        // True when the resolved state agrees with the request. For example, disabling succeeds
        // even if the state ends up UNAVAILABLE, because only ENABLED counts against it.
        return (enable && (state.value == StateValue.ENABLED)) || (!enable && (state.value != StateValue.ENABLED))
    }

    fun attach() {
        RegistryTracker.track(this)
        localExtension.addListener(extensionListener)
        // An extension set later by replaceExtension gets the listener only if attach runs again
        // after it.
        attachedExtension?.addListener(extensionListener)
    }

    fun findFeature(id: String): Feature? {
        return features[id]
    }

    fun getFeatureIds(): List<String> {
        return features.keys.toList()
    }

    fun resolveState(featureId: String): FeatureState {
        val feature = features[featureId]
        return if (feature != null) {
            if (isExpired(feature.state)) return feature.state

            forceResolve(feature)
        } else {
            // An unknown id gets a fresh UNAVAILABLE state that is not stored.
            FeatureState(StateValue.UNAVAILABLE)
        }
    }

    /**
     * Resolves the feature from its default state, stores the result on the feature and returns it.
     */
    private fun forceResolve(feature: Feature): FeatureState {
        val stateB = feature.defaultStateValue.toBuilder()
        resolver.resolve(stateB, feature)
        val state = stateB.build()
        feature.state = state
        return state
    }

    fun getFeatures(): List<Feature> {
        return features.values.toList()
    }

    fun isEnabled(featureId: String): Boolean {
        return resolveState(featureId).isEnabled
    }

    fun replaceExtension(extension: ConfigChangeRegistry) {
        attachedExtension = extension
        for (feature in getFeatures()) {
            forceResolve(feature)
        }
    }

    companion object RegistryFactory {

        /**
         * Reading this through getInstance before create throws
         * UninitializedPropertyAccessException, and each call to create replaces it.
         */
        private lateinit var instance: FeatureRegistry

        @JvmStatic
        fun create(storage: FeatureStorage, localExtension: ConfigChangeRegistry): FeatureRegistry {
            instance = FeatureRegistry(storage, localExtension)
            return instance
        }

        @JvmStatic
        fun getInstance(): FeatureRegistry {
            return instance
        }

    }

}
