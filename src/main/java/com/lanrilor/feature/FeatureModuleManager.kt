package com.lanrilor.feature

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.lanrilor.app.ComponentMarker
import com.lanrilor.feature.descriptor.FeatureDescriptor
import com.lanrilor.feature.milestone.MilestoneStateFilter
import com.lanrilor.feature.remote.AWRemoteSource
import com.lanrilor.feature.remote.ConfigSource
import com.lanrilor.feature.remote.RemoteConfigProvider
import com.lanrilor.util.LanriLorLog
import app.config.provider.ConfigProvider
import com.features.sdk.core.descriptor.DescriptorRegistry
import app.config.provider.ConfigProvider.ConfigListener
import app.state.FeatureStateProvider
import org.koin.core.KoinComponent
import org.koin.core.get

/**
 * Manages the feature module initialization based on the feature flag.
 */
@ComponentMarker
class FeatureModuleManager : KoinComponent {

    /**
     * Gets the current remote configuration source
     * @return The AWRemoteSource instance or null if not initialized
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    private var remoteSource: AWRemoteSource? = null
        private set

    /**
     * Gets the current feature registry
     * @return The FeatureRegistry instance or null if feature module is disabled or not initialized
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    private var featureRegistry: FeatureRegistry? = null
        private set

    /**
     * Remote config provider managed by the feature module for SDK-level features.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    private val remoteConfigStore = RemoteConfigProvider()

    /**
     * Gets the remote config store managed by the feature module
     * @return the RemoteConfigProvider instance
     */
    fun getRemoteConfigStore(): RemoteConfigProvider = remoteConfigStore

    private var remoteConfigProvider: ConfigSource? = null

    /**
     * Local configuration storage for persisting feature flags and settings.
     *
     * Uses [NoOpFeatureStorage] as the default implementation,
     * which ignores all storage operations and always returns false.
     * Can be overridden by the consuming application during initialization.
     */
    fun getFeatureStorage(): FeatureStorage = featureStorage

    private val featureStorage: FeatureStorage = NoOpFeatureStorage()

    private val featureDefinitions: FipsFeatureRegistrar = FipsFeatureRegistrar()

    /**
     * Gets whether a specific feature is enabled by its ID.
     *
     * The feature ID must match the ID used in feature definitions during module initialization.
     *
     * @param featureId The unique identifier of the feature to check
     * @param defaultValue The value to return if the feature module is disabled
     * @return `true` if the feature is enabled, `false` otherwise
     *
     * @see getFeatureRegistry Access the full feature registry for more advanced operations
     */
    fun isFeatureEnabled(featureId: String, defaultValue: Boolean): Boolean {
        // When the module is enabled this requires initializeFeatureModule to have run, since a
        // null registry makes the !! throw NullPointerException.
        return if (get<FeatureToggle>().isFeatureModuleEnabled()) {
            featureRegistry!!.isEnabled(featureId)
        } else {
            defaultValue
        }
    }

    /**
     * Feature-gated entry point for initializing the feature module.
     * It is a no-op when the feature module is disabled.
     *
     * @param featureStorage Feature storage backing the registry. Defaults to [getFeatureStorage].
     * @param featureChannel The channel used for milestone-based feature filtering
     * @param appRemoteConfigProvider Optional app-made remote config provider for app level feature and config fetches
     * @param appFeatureFlags Optional registrar for app-level features
     */
    fun initializeFeatureModule(
        featureStorage: FeatureStorage = getFeatureStorage(),
        featureChannel: FeatureChannel = FeatureChannel.GA,
        appRemoteConfigProvider: ConfigSource? = null,
        appFeatureFlags: FeatureRegistrar? = null,
    ) {
        // When the module is disabled, the registry and remote source stay null and no features
        // are registered.
        if (!get<FeatureToggle>().isFeatureModuleEnabled()) {
            LanriLorLog.debug(TAG, "Feature module is disabled, skip initializing feature module")
            return
        }
        LanriLorLog.debug(TAG, "Initializing feature module")
        // store appRemoteConfigProvider
        remoteConfigProvider = appRemoteConfigProvider
        val milestoneFilter = MilestoneStateFilter(featureChannel)
        // The milestone filter is built from featureChannel, so the same registrations can resolve
        // differently per channel.
        featureRegistry = FeatureRegistry.create(featureStorage, milestoneFilter)

        // Create unified remote source composing SDK and App providers
        val sdkRemoteStore = getRemoteConfigStore()
        // The app provider may be null, in which case only the SDK store backs the remote source.
        remoteSource = AWRemoteSource(sdkRemoteStore, appRemoteConfigProvider)
        // SDK features are registered before app features, and both before attach.
        featureDefinitions.register(getFeatureRegistry()!!)

        if (appFeatureFlags != null) {
            appFeatureFlags.register(getFeatureRegistry()!!)
        }
        // Receives the registry only after SDK and app features are in it.
        PrivacyWebClipKeysSwitchMap.initialize(getFeatureRegistry())
        val descriptor = FeatureDescriptor()
        DescriptorRegistry.register(descriptor.id, descriptor)
        // The AWRemoteSource set just above is the config provider the feature states resolve from.
        getFeatureRegistry()!!.replaceExtension(
            FeatureStateProvider(getRemoteSource()!!)
        )

        // Attach runs last, after every feature, descriptor and extension is in place.
        getFeatureRegistry()!!.attach()
        LanriLorLog.debug(TAG, "Feature module initialized successfully")
    }

    /**
     * Checks if the current application is running in sample mode.
     * This is determined by checking if the application's package name matches
     * the sample app's package name.
     *
     * @return true if the application is running in sample mode, false otherwise
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun isSampleApp(): Boolean {
        val packageName = get<Context>().packageName
        // A substring match, so any package name containing the sample name counts.
        return packageName.contains("com.sample.airwatchsdk")
    }


    fun getRemoteSource(): AWRemoteSource? {
        return remoteSource
    }

    fun getFeatureRegistry(): FeatureRegistry? {
        return featureRegistry
    }

    // accessors
    fun setRemoteSource(remoteSource: AWRemoteSource?) {
        this.remoteSource = remoteSource
    }

    /**
     * Sets remote configuration fetch URLs for the SDK-managed remote config store and,
     * if it is a [RemoteConfigProvider], the app-provided remote config provider.
     *
     * This method allows overriding the default remote configuration endpoints. It only applies when
     * running in sample mode (app package name matches sample app).
     */
    fun setDebugFetchURL(sdkFetchURL: String = "", appFetchURL: String = "") {
        // Outside the sample app both URLs are ignored; an empty default URL is still passed on
        // when called in the sample app.
        if (isSampleApp()) {
            getRemoteConfigStore().overrideUrl = sdkFetchURL
            val appConfigSource = remoteConfigProvider
            // Only an app provider of type RemoteConfigProvider takes an override; other
            // ConfigSource types are skipped.
            if (appConfigSource is RemoteConfigProvider) {
                (appConfigSource as RemoteConfigProvider).overrideUrl = appFetchURL
            }
        }
    }

    fun setFeatureRegistry(featureRegistry: FeatureRegistry?) {
        this.featureRegistry = featureRegistry
    }

    /**
     * Convenience method to listen for specific remote config provider changes.
     */
    fun addRemoteListener(listener: ConfigListener) {
        // When the module is disabled, or the remote source is not yet set, the listener is
        // silently not added.
        if (get<FeatureToggle>().isFeatureModuleEnabled()) {
            val remoteSource = getRemoteSource()
            remoteSource?.addListener(listener)
        }
    }

    /**
     * Convenience method to remove specific remote config provider listener.
     */
    fun removeRemoteListener(listener: ConfigListener) {
        // Mirrors addRemoteListener: does nothing when the module is disabled or no remote source
        // exists.
        if (get<FeatureToggle>().isFeatureModuleEnabled()) {
            val remoteSource = getRemoteSource()
            remoteSource?.removeListener(listener)
        }
    }

    /**
     * Default no-op implementation of FeatureStorage that ignores all storage operations.
     * Used as the default storage when no custom storage is provided during initialization.
     */
    class NoOpFeatureStorage : FeatureStorage {
        /**
         * Ignores the default and always reports disabled, so with this storage every stored-value
         * lookup resolves to false.
         */
        override fun resolveEnabled(id: String, default: Boolean): Boolean {
            return false
        }

        override fun setEnabled(id: String, enabled: Boolean) {
        }

        /**
         * Always false, so no feature appears to have a stored value.
         */
        override fun contains(id: String): Boolean {
            return false
        }
    }

    companion object {
        private const val TAG = "FeatureModuleManager"
    }
}
