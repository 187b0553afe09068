/*
 * Registers a single GA feature that is enabled by default and does not allow local enablement
 * changes. Its state changes are logged by a shared FeatureChangeListener. createFeature is public
 * and builds features of this kind.
 */
package com.lanrilor.feature

open class FipsFeatureRegistrar : DefaultFeatureRegistrar() {

    /**
     * The same listener instance is attached to every feature this registrar creates.
     */
    private val listener = FeatureChangeListener()

    override fun register(registry: FeatureRegistry) {
        super.register(registry)

        registry.register(
            createFeature(
                featureId = FEATURE_ID,
                summary = SUMMARY
            )
        )
    }

    fun createFeature(
        featureId: String,
        summary: String,
        defaultState: StateValue = StateValue.ENABLED,
        channel: FeatureChannel = FeatureChannel.GA,
        allowLocalEnablementChange: Boolean = false,
        attachStateChangeListener: Boolean = true
    ): Feature {
        val stateBuilder = FeatureState.StateBuilder()
        stateBuilder.withValue(defaultState)
        val feature = Feature(
            id = featureId,
            summary = summary,
            channel = channel,
            defaultState = stateBuilder.build(),
            allowLocalEnablementChange = allowLocalEnablementChange
        )

        // Passing false gives a feature with no listener, so its state changes are not logged.
        if (attachStateChangeListener) {
            feature.addListener(listener)
        }
        return feature
    }

    companion object {
        const val FEATURE_ID = "enable_x86_fips"
        const val SUMMARY = "Enable X86 FIPS"
    }
}
