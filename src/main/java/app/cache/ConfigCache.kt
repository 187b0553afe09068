package app.cache

import app.config.model.FeaturesConfigHolder

/**
 * Keeps the latest features config per config name.
 */
interface ConfigCache {
    fun store(configName: String, configHolder: FeaturesConfigHolder)

    fun load(configName: String): FeaturesConfigHolder?
}

/**
 * Process-wide in-memory cache; a config is held until a newer one is stored under its name.
 */
object ConfigCacheDefaults : ConfigCache {
    private val configs = java.util.concurrent.ConcurrentHashMap<String, FeaturesConfigHolder>()

    override fun store(configName: String, configHolder: FeaturesConfigHolder) {
        configs[configName] = configHolder
    }

    override fun load(configName: String): FeaturesConfigHolder? = configs[configName]
}
