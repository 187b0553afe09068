/*
 * Resolves a feature's state from the configuration cached under the source's config name. When
 * nothing is cached, resolve and addListener ask the source to refresh. The source's listener
 * stores each new configuration and then notifies the single registered change listener.
 * applyStateConfigs sets the builder's expiry, properties and value from the first config whose
 * criteria match.
 */
package app.state

import app.cache.ConfigCache
import app.cache.ConfigCacheDefaults
import app.config.model.FeaturesConfigHolder
import app.config.model.StateValueConfig
import app.config.provider.ConfigProvider
import app.criteria.CriteriaDefaults
import app.criteria.CriteriaRepository
import app.criteria.TimeCriteria.TimeDescriptor
import com.lanrilor.feature.Feature
import com.lanrilor.feature.FeatureState.StateBuilder
import com.lanrilor.feature.StateValue
import com.lanrilor.feature.milestone.ConfigChangeRegistry
import kotlinx.serialization.json.Json

class FeatureStateProvider(
    private val stateSource: ConfigProvider,
    private val remoteCacheRepo: ConfigCache = ConfigCacheDefaults,
    private val criteriaRepository: CriteriaRepository = CriteriaDefaults
) : ConfigChangeRegistry {

    /**
     * Only one listener is kept; each addListener call replaces the previous one.
     */
    private var configChangeListener: ConfigChangeRegistry.ConfigChangeListener? = null

    /**
     * Keeps the source listener from being registered again on later addListener calls.
     */
    private var sourceListenerRegistered = false

    override fun removeListener(configChangeListener: ConfigChangeRegistry.ConfigChangeListener) {
        // Removing a listener that is not the current one does nothing.
        if (this.configChangeListener == configChangeListener) {
            this.configChangeListener = null
        }
    }

    override fun resolve(stateBuilder: StateBuilder, feature: Feature) {
        // With an empty cache this call only triggers a refresh and leaves the builder untouched.
        if(!refreshIfConfigMissing()) {
            applyFeature(feature.featureId, stateBuilder)
        }
    }

    override fun addListener(configChangeListener: ConfigChangeRegistry.ConfigChangeListener) {
       this.configChangeListener = configChangeListener
        if (!sourceListenerRegistered) {
            sourceListenerRegistered = true
            stateSource.addListener(object : ConfigProvider.ConfigListener {
                override fun onConfigChanged(newConfigHolder: FeaturesConfigHolder) {
                    storeConfig(newConfigHolder)
                }

            })
        }
        // Fills an empty cache as soon as someone starts listening.
        refreshIfConfigMissing()
    }

    @Synchronized
    private fun storeConfig(newConfig: FeaturesConfigHolder) {
        // Stores before notifying, so a listener that reloads sees the new configuration.
        remoteCacheRepo.store(stateSource.getConfigName(), newConfig)
        configChangeListener?.onConfigChanged();
    }

    private fun findFeatureConfigs(featureId: String): List<StateValueConfig>? {
        val configHolder = remoteCacheRepo.load(stateSource.getConfigName())

        return configHolder?.features?.get(featureId)
    }

    /**
     * Uses to_date from the time payload as the expiry, for example {"to_date":500} gives 500. A
     * null payload, a parse failure or a missing to_date keeps the builder's current expiry.
     */
    private fun parseTimeValue(payload: String?, stateBuilder: StateBuilder): Long {
        if (payload == null) {
            return stateBuilder.expiry;
        }

        try {
            val descriptor =
                Json.decodeFromString(TimeDescriptor.serializer(), payload)
            return descriptor.toDate ?: stateBuilder.expiry
        } catch (ex: Exception) {
            return stateBuilder.expiry
        }
    }

    private fun applyFeature(featureId: String, stateBuilder: StateBuilder) {
        findFeatureConfigs(featureId)?.let {
            applyStateConfigs(it, stateBuilder)
        }
    }

    @Synchronized
    private fun refreshIfConfigMissing(): Boolean {
        val configHolder = remoteCacheRepo.load(stateSource.getConfigName())
        // A null result means no configuration is cached for this name yet.
        if (configHolder == null) {
            stateSource.refresh()
            return true
        } else {
            return false
        }
    }

    fun applyStateConfigs(stateConfigList: List<StateValueConfig>, stateBuilder: StateBuilder) {
        // the first config whose criteria match is applied
        for (stateConfig in stateConfigList) {
            if (!criteriaRepository.matches(stateConfig.criterion)) {
                continue
            }

            // Reads the payload under the same key that TimeCriteria reports as its id.
            stateBuilder.expiry = parseTimeValue(stateConfig.criterion.get("rm.time"), stateBuilder)

            if(stateConfig.properties != null) stateBuilder.putProperties(stateConfig.properties)

            // Any other state string, including a lowercase "enabled", maps to UNAVAILABLE.
            stateBuilder.value =  when (stateConfig.state) {
                "ENABLED" -> StateValue.ENABLED
                "DISABLED" -> StateValue.DISABLED
                else -> {
                    StateValue.UNAVAILABLE}
            }

            // If no config matches, the loop ends and the builder keeps its earlier values.
            return
        }
    }

}
