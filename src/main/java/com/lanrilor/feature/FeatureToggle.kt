package com.lanrilor.feature

import android.app.Application
import com.lanrilor.app.ComponentMarker
import com.lanrilor.sdk.configuration.ConfigurationProvider
import org.koin.core.KoinComponent
import org.koin.core.get

/**
 * App-wide feature toggle for enabling/disabling the entire feature system.
 *
 * The toggle is read at runtime from the application's configuration flags.
 */
@ComponentMarker
class FeatureToggle : KoinComponent {
    companion object {
        private const val DEFAULT_ENABLED = false
    }

    fun isFeatureModuleEnabled(): Boolean {
        // Missing flags or a missing key resolve to disabled; the cast requires the Application to
        // implement ConfigurationProvider.
        return (get<Application>() as ConfigurationProvider).getFlags()?.getBooleanOrDefault("isFeaturedModuleEnabled", DEFAULT_ENABLED) == true
    }

    fun getFeatureRegistry(): FeatureRegistry? {
        return if (isFeatureModuleEnabled()) {
            get<FeatureModuleManager>().getFeatureRegistry()
        } else null
    }

    fun isFeatureEnabled(featureId: String, defaultValue: Boolean): Boolean {
        return if (isFeatureModuleEnabled()) {
            // Passes true rather than defaultValue, so callers' defaults apply only when the
            // module is disabled.
            get<FeatureModuleManager>().isFeatureEnabled(featureId, true)
        } else defaultValue
    }
}
