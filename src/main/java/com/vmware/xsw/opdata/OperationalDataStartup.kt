package com.vmware.xsw.opdata

import android.content.Context
import com.vmware.chameleon.ChameleonContext
import com.vmware.chameleon.Configuration
import com.vmware.chameleon.ContextDelegate
import com.vmware.xsw.opdata.OperationalDataInternal.eventChannel
import com.vmware.xsw.opdata.OperationalDataInternal.launchInternal
import com.vmware.xsw.opdata.OperationalDataInternal.setCallback
import com.vmware.xsw.opdata.OperationalDataInternal.setInitialized
import com.vmware.xsw.opdata.OperationalDataInternal.settings
import com.vmware.xsw.settings.logger.LoggerLevel
import com.vmware.xsw.settings.logger.logMessage
import com.vmware.xsw.settings.providers.AttributesProvider
import com.vmware.xsw.settings.providers.EncryptedPreferencesProvider
import com.vmware.xsw.settings.providers.HttpProvider
import com.vmware.xsw.settings.providers.MemoryProvider
import kotlinx.coroutines.CoroutineScope

/**
 * This object provides a method to initialize the OperationalData framework.
 * See the initialize() documentation for more information.
 */
public object OperationalDataStartup {

    public const val FEATURE_NAME = "com.vmware.feature.operationaldata"

    /**
     * Enum to select between different download / staging servers.
     */
    public enum class DownloadServer {
        /**
         * Production server.
         */
        Production,

        /**
         * Staging server.
         */
        Staging
    }

    private lateinit var chameleonContext: ChameleonContext

    /**
     * This is the initialization method that MUST be called before any other
     * APIs in this framework are used or the application will throw an
     * exception.
     *
     * This version will use an existing context that the client has initialized
     * previously.
     *
     * @param context Android context
     * @param chameleonStartupBlock use to execute some necessary chameleon
     * initialization before using this framework.
     */
    public fun initialize(context: Context, chameleonStartupBlock: (() -> Unit)? = null) {
        // Initialization runs on the single-thread scope without the initialized check, because
        // the flag is only set further down this block.
        launchInternal(checkInitialized = false) {
            // The cast throws ClassCastException if the context does not implement
            // ChameleonContext; the scope's exception handler only logs it, and initialized stays
            // false.
            this@OperationalDataStartup.chameleonContext = context as ChameleonContext
            // Runs before settings are configured so any Chameleon setup it does is in place
            // before providers are attached.
            chameleonStartupBlock?.invoke()
            configureSettings(context)
            // Set before setDefaultServers because that queues selectDownloadServer, which runs
            // with the initialized check on.
            setInitialized(true)
            setDefaultServers()
        }
    }

    /**
     * This is the initialization method that MUST be called before any other
     * APIs in this framework are used or the application will throw an
     * exception.
     *
     * This version will create a new Chameleon context using the supplied
     * [config].
     *
     * @param context Android context
     * @param config The Chameleon configuration to use
     */
    public fun initializeWithChameleon(
        context: Context,
        config: Configuration = Configuration(
            "12345".toCharArray(),
            "default.js",
            trustStoreLoc = "truststore.p12",
            trustStorePass = "pkcs12FacilityPass".toCharArray()
        )
    ) {
        // Same ordering as initialize: Chameleon must be running before providers are attached,
        // and the flag must be set before default servers are selected.
        launchInternal(checkInitialized = false) {
            startChameleon(context, config)
            configureSettings(context)
            setInitialized(true)
            setDefaultServers()
        }
    }

    /**
     * Runs [block] on the framework's coroutine scope after checking that
     * initialization has happened.
     */
    internal fun launch(block: suspend CoroutineScope.() -> Unit) {
        launchInternal(block = block)
    }

    /**
     * Sends the launch activity to the OperationalData framework and waits
     * until the setting has been stored.
     */
    public fun generateLaunchEvent() {
        // The wait on eventChannel occupies the single worker thread, so later launched blocks
        // queue behind it until the callback fires.
        launchInternal {
            settings.setStringWithCallback(
                "services.opdata.activity.launch",
                "",
                setCallback
            )

            // Wait for callback
            eventChannel.receive()
        }
    }

    /**
     * Selects the server that the JavaScript rules are downloaded from.
     */
    public fun selectDownloadServer(server: DownloadServer): Unit = launchInternal {
        when (server) {
            DownloadServer.Production -> {
                logMessage(LoggerLevel.info, "Download server is production")
                settings.setString(
                    "services.opdata._.javascript.downloadUrl",
                    "https://rules-production.example/api/v1/sdk/compliance/rules"
                )
            }

            DownloadServer.Staging -> {
                logMessage(LoggerLevel.info, "Download server is staging")
                settings.setString(
                    "services.opdata._.javascript.downloadUrl",
                    "https://rules-staging.example/api/v1/sdk/compliance/rules"
                )
            }
        }
    }

    /**
     * Each provider is attached under a key and then bound to a settings path with configure;
     * attach must come first so the key exists when configure names it.
     */
    private fun configureSettings(context: Context) {
        val settings = settings

        val attributesKey = "attributesId"
        settings.attach(attributesKey, AttributesProvider(context))

        val overrideAttributeKey = "overrideAttributesId"
        settings.attachFromRegister(
            overrideAttributeKey,
            "com.vmware.settings.providers.override"
        )

        // Both providers serve "attributes"; the list order is the order given to configure.
        settings.configure("attributes", listOf(attributesKey, overrideAttributeKey))

        val encryptedPrefsKey = "encryptedPrefsId"
        settings.attach(encryptedPrefsKey, EncryptedPreferencesProvider(context))
        settings.configure("store.secure", listOf(encryptedPrefsKey))

        val httpKey = "httpId"
        settings.attach(httpKey, HttpProvider())
        settings.configure("services.http", listOf(httpKey))

        val scpKey = "scpId"
        settings.attachFromRegister(scpKey, "com.vmware.settings.providers.supercollider")
        settings.configure("services.supercollider", listOf(scpKey))

        val scpSettingsKey = "scpSettingsId"
        settings.attach(scpSettingsKey, MemoryProvider())
        settings.configure("services.supercollider._", listOf(scpSettingsKey))
        // Only valid after the memory provider is bound to "services.supercollider._" just above,
        // since that provider stores this value.
        settings.setString("services.supercollider._.httpproviderkeypath", "services.http")

        val opdataKey = "opdataId"
        settings.attachFromRegister(opdataKey, "com.vmware.settings.providers.operationaldata")
        settings.configure("services.opdata", listOf(opdataKey))

        // Downloaded rules go to app-private storage, the same filesDir that holds the Chameleon
        // module root.
        val javascriptPath = context.filesDir.absolutePath
        settings.setString(
            "services.opdata._.javascript.downloadDirectory",
            javascriptPath
        )
    }

    private fun startChameleon(context: Context, config: Configuration) {
        config.addModule("libmod_settings.so")
        val chameleonContext = ContextDelegate().also {
            it.chameleonContextCreate(context)
            // get() blocks the worker thread until the context has started, so the resource
            // mappings below run against a started context.
            it.startChameleonContext(config).get()
        }

        val chameleonRoot = context.filesDir.absolutePath + "/modules"

        val settingsPath = "modules/asm"
        val opDataPath = "opdata"
        // Both resource names map to the same directory under filesDir.
        chameleonContext.setResourcePathMapping(settingsPath, chameleonRoot)
        chameleonContext.setResourcePathMapping(opDataPath, chameleonRoot)

        this.chameleonContext = chameleonContext
    }

    private fun setDefaultServers() {
        // Release build, so set the production servers.
        logMessage(LoggerLevel.info, "Set default servers for release build")
        OperationalData.selectServer(OperationalData.ReportingServer.Production)
        selectDownloadServer(DownloadServer.Production)
    }

    public class NotInitializedException :
        RuntimeException("'initialize' has not been called")
}
