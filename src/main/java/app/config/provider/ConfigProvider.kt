package app.config.provider

import app.config.model.FeaturesConfigHolder

/**
 * Provider which aggregate and update new info about features availability and its configs [FeaturesConfigHolder].
 */
interface ConfigProvider {
    /**
     * Config name.
     */
    fun getConfigName(): String

    /**
     * Refresh current config.
     */
    fun refresh()

    /**
     * Register listener and raise callback if config was changed.
     */
    fun addListener(listener: ConfigListener?)

    /**
     * Listener for changes in config.
     */
    interface ConfigListener {
        /**
         * Callback which will be called on changes.
         */
        fun onConfigChanged(newConfigHolder: FeaturesConfigHolder)
    }
}
