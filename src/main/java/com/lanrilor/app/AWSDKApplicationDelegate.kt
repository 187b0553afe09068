/*
 * Implements the SDK application contract for the app's Application class, which hands its
 * callbacks to an instance of this class. attachContext starts the Koin container that the many
 * get(...) lookups here rely on. initialize then stores the Application and, in a process that
 * isReady accepts, runs setup in a fixed order: logging, feature modules, compliance, state
 * handling, receivers and the security provider. Most other members return fixed settings or
 * forward to components built lazily on first use: a unified-PIN component, a peer-to-peer
 * context, a script context delegate and managers built from the shared SDK context.
 */
package com.lanrilor.app

import android.app.Application
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Build
import android.util.Log
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.JobIntentService
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.base.beacon.api.BeaconCallbacks
import com.lanrilor.bizlib.beacon.BeaconPayloadBuilder
import com.lanrilor.bizlib.beacon.BeaconSdkCallbacks
import com.lanrilor.bizlib.beacon.ExtrasBeaconPayloadBuilder
import com.lanrilor.bizlib.command.CommandFactory
import com.lanrilor.bizlib.command.CommandSendConfig
import com.lanrilor.bizlib.command.CommandSendThread
import com.lanrilor.bizlib.command.DefaultCommandFactory
import com.lanrilor.bizlib.command.SdkCommandSendThread
import com.lanrilor.bizlib.command.handler.DelegatingCommandHandler
import com.lanrilor.bizlib.command.handler.CommandProcessor
import com.lanrilor.certpinning.hostpinning.CertPinRepository
import app.contract.CopyPasteManager
import app.contract.DefaultCopyPasteManager
import com.lanrilor.core.R
import com.lanrilor.core.compliance.ComplianceSettingsHelper
import com.lanrilor.core.security.RootAttemptObserver
import com.lanrilor.crypto.CipherStore
import com.lanrilor.crypto.provider.AWSecurityProvider
import app.debug.RuntimeEnvironment
import com.lanrilor.feature.FeatureModuleManager
import com.lanrilor.feature.FeatureToggle
import com.lanrilor.core.LanriLorDevice
import com.lanrilor.keymanagement.keychain.KeyChainSDKContext
import com.lanrilor.keymanagement.unifiedpin.UnifiedPinContextImpl
import com.lanrilor.keymanagement.unifiedpin.contract.AttemptCounter
import com.lanrilor.keymanagement.unifiedpin.contract.ChangePasscodeIntents
import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinComponent
import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinController
import com.lanrilor.keymanagement.unifiedpin.escrow.EscrowKeyManager
import com.lanrilor.keymanagement.unifiedpin.hwbacked.TokenKeyManager
import com.lanrilor.keymanagement.unifiedpin.hwbacked.TokenManager
import com.lanrilor.log.LogInfoProviderHolder
import com.lanrilor.log.LogSchema
import com.lanrilor.log.MinLevelFilter
import com.lanrilor.log.SdkLogInfoProvider
import com.lanrilor.log.SDKLogManager
import com.lanrilor.log.TimestampLogFormatter
import com.lanrilor.log.impl.RollingFileAggregator
import com.lanrilor.login.OperationalDataInitializer
import com.lanrilor.login.branding.BrandingManager
import com.lanrilor.login.branding.DefaultBrandingManager
import com.lanrilor.net.ServerAddress
import app.queue.DefaultTaskQueue
import com.lanrilor.sdk.NotificationChannelHelper
import com.lanrilor.sdk.configuration.ConfigurationProvider
import com.lanrilor.sdk.configuration.ConfigurationFlags
import com.lanrilor.sdk.configuration.DefaultSettingsHandler
import com.lanrilor.sdk.configuration.SettingsCallback
import com.lanrilor.sdk.context.SDKContextHolder
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel
import com.lanrilor.sdk.context.awsdkcontext.UiFactory
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations.ResultCallback
import com.lanrilor.sdk.context.awsdkcontext.handlers.SDKBaseHandler
import com.lanrilor.sdk.context.state.processor.StateProcessor
import com.lanrilor.sdk.p2p.P2PChannel
import com.lanrilor.sdk.p2p.P2PContext
import com.lanrilor.signaturevalidation.PackageSignatureCheckUtility
import com.lanrilor.storage.PreferenceErrorListener
import com.lanrilor.util.LanriLorLog
import com.lanrilor.util.AppInteractionTracker
import com.lanrilor.util.ComplianceManager
import com.lanrilor.util.NetworkAccessState
import com.lanrilor.util.NetworkChangeReceiver
import com.lanrilor.util.setColorAndIcon
import com.lanrilor.util.ProcessUtils
import com.lanrilor.wha.WorkHourAccessScheduler
import com.vmware.chameleon.ChameleonContext
import com.vmware.chameleon.Configuration
import com.vmware.chameleon.ContextDelegate
import com.vmware.chameleon.function.FunctionFactory
import com.vmware.ws1.wha.ui.BlockUI
import org.koin.java.KoinJavaComponent.get
import secure.clipboard.SecureClipboardManager
import java.io.File
import java.security.Security
import java.security.cert.X509Certificate
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future

/**
 * Default [AWSDKApplication] implementation that the application delegates its SDK configuration to.
 */
class AWSDKApplicationDelegate : AWSDKApplication, ChameleonContext {
    private lateinit var application: Application
    /**
     * Stays null unless initialize runs in a process that isReady accepts.
     */
    private var sdkStateHandler : StateProcessor? = null
    private val chameleonDelegate : ContextDelegate = ContextDelegate()
    private val rootAttemptObserver: RootAttemptObserver by lazy { RootAttemptObserver() }
    private val p2PContextDelegate: P2PContext by lazy { P2PContext(context) }
    /**
     * One lazily built instance backs the launch intent and every passcode, attempt, escrow,
     * token, key and controller getter below, so all of them share its state.
     */
    private val unifiedPinContextDelegate : UnifiedPinComponent by lazy { UnifiedPinContextImpl(context) }
    /**
     * Resolved from Koin on first use, so the container started in attachContext must already be
     * running.
     */
    private val sdkDataModel: SDKDataModel by lazy{ get(SDKDataModel::class.java) }
    private val brandingMgr: BrandingManager by lazy {
        val sdkContext = SDKContextHolder.getInstance()
        // Casts the Application to AWSDKApplication. An Application that does not implement it
        // fails here with ClassCastException the first time getBrandingController is called.
        DefaultBrandingManager(sdkContext.getSdkSettings(), sdkDataModel, context,
                (application as AWSDKApplication).isBrandingAvailable())
    }
    private val copyPasteManager : CopyPasteManager by lazy {
        val sdkContext = SDKContextHolder.getInstance()
        // The clipboard goes through resolveSystemService, so from API 21 up the manager receives
        // the secure clipboard singleton rather than the platform one.
        DefaultCopyPasteManager(context, sdkContext.getConsolePreferences(),
                sdkContext.getSdkSettings(),
                resolveSystemService(Context.CLIPBOARD_SERVICE, context.getSystemService(Context.CLIPBOARD_SERVICE)) as ClipboardManager)
    }

    override fun attachContext(application: Application) {
        // Every get(...) lookup in this class resolves from the container started here.
        KoinBootstrap.startKoin(application)
    }

    override fun initialize(application: Application) {
        // Must be set first: context reads this lateinit field, and every lazy delegate and
        // the steps below use it.
        this.application = application
        // The factory is registered before the first getInstance call below, so the shared context
        // comes from the key-chain provider.
        SDKContextHolder.setFactory(KeyChainSDKContext.KeyChainSDKContextProvider())
        val sdkContext = SDKContextHolder.getInstance()
        sdkContext.onAppStart(application.applicationContext)
        RuntimeEnvironment.refreshFlags(context)
        val applicationExtension: AWSDKApplication = application as AWSDKApplication
        // Setup below runs only where isReady is true; otherwise the only possible change is the
        // log level in the else branch.
        if (applicationExtension.isReady()) {
            // These calls go through the Application's own AWSDKApplication methods, so an
            // Application that overrides them changes this setup.
            applicationExtension.setUpLogging()
            applicationExtension.initializeFeatureModule()
            LanriLorLog.info("AWSDKApplicationDelegate", "Application started")
            get(AppInteractionTracker::class.java).registerCallbacks(application)
            ComplianceManager.configureInactivityCompliance()
            ComplianceManager.registerComplianceListener()
            // Compliance is reapplied only when the data model reports a first-time
            // initialization.
            if(sdkDataModel.isFirstTimeInitialized()){
                val settingHelper = get(ComplianceSettingsHelper::class.java)
                settingHelper.reapplyCompliance()
            }
            rootAttemptObserver.startObserving()
            sdkStateHandler = StateProcessor(context, SDKContextHolder.getInstance().getStateManager(), sdkDataModel)
            // Registering this object as a settings listener makes onSettingsChanged run on later
            // settings changes.
            SDKContextHolder.getInstance().getSdkSettings().addListener(this)
            // From here on, connectivity broadcasts reach a new NetworkChangeReceiver registered
            // on the Application context.
            context.registerReceiver(NetworkChangeReceiver(), IntentFilter().apply { addAction(ConnectivityManager.CONNECTIVITY_ACTION) })
            // Placing the provider at position 1 gives it priority over every installed provider
            // for algorithm lookups.
            insertAwSecurityProvider()
            AppCompatDelegate.setDefaultNightMode(applicationExtension.getNightMode())

            // Flags are read before startServices. Null flags, or a missing workHourAccessEnabled
            // key, leave the work-hour check unscheduled.
            val flags = (application as ConfigurationProvider).flags
            applicationExtension.startServices()
            if (flags != null && flags.getBooleanOrDefault("workHourAccessEnabled",false)) {
                WorkHourAccessScheduler().scheduleCheck()
            }

            // resetSession in this class is empty, so this call does something only if the
            // Application overrides it.
            applicationExtension.resetSession()
        } else if (!RuntimeEnvironment.isDebuggable()) {
            // In a process that is neither ready nor debuggable, the only action is lowering the
            // log level to INFO.
            LanriLorLog.setLogLevel(Log.INFO)
        }

    }

    private fun insertAwSecurityProvider(): Int {
        // Returns the position given to the provider, or -1 if a provider with the same name is
        // already installed; initialize ignores the result.
        return Security.insertProviderAt(AWSecurityProvider(context), 1)
    }

    /**
     * Valid only after initialize has stored the Application; called earlier it throws
     * UninitializedPropertyAccessException.
     */
    override fun getContext(): Context = application

    override fun provide(): CopyPasteManager = copyPasteManager

    override fun getTimeoutMillis(): Int {
        // 14400000 ms is 4 hours.
        return 14400000
    }

    override fun setUpLogging() {
        LogInfoProviderHolder.setProvider(SdkLogInfoProvider)
        // VERBOSE and DEBUG entries are dropped. Files roll
        // under filesDir/sdk_logs.
        SDKLogManager.initializeLogger(
            application,
            MinLevelFilter(Log.INFO),
            TimestampLogFormatter(),
            RollingFileAggregator(LogSchema(application.filesDir.path + File.separator + "sdk_logs"))
        )
    }

    override fun startServices() {
        val flags = (get(Application::class.java) as ConfigurationProvider).flags
        val packageName = get(Application::class.java).packageName
        val packageManager = get(Application::class.java).packageManager
        val isLanriLorApp = PackageSignatureCheckUtility.isLanriLorApp(packageName, packageManager)
        // Because && binds tighter than ||, operational data starts for any app that fails the
        // signature check. For other apps it starts only when flags exist and operationalData is
        // true. getFlags also sets that key for apps that fail the check.
        if (!isLanriLorApp || flags != null && flags.getBoolean("operationalData")) {
            OperationalDataInitializer.initialiseOperationalData(get(Application::class.java), sdkDataModel)
        }
    }

    override fun getCustomBlockUI(): BlockUI? = UiFactory.createUi(this)

    override fun isPromptRequired(): Boolean {
        return false
    }

    // The app is managed through the agent: without an anchor app the login chain stops with SDK_NO_ANCHOR_APP_FAILED.
    override fun isStandAloneAllowed(): Boolean {
        return false
    }

    override fun getHandler(): SettingsCallback {
        return DefaultSettingsHandler()
    }


    override fun getLaunchIntent(): Intent {
        // Taken from the shared unified-PIN component, which is created on the first call.
        return unifiedPinContextDelegate.launchIntent
    }

    override fun getBlockIntent(): Intent? {
        return null
    }

    override fun getNotificationIcon(): Int {
        return R.drawable.generic_notification
    }

    override fun getPrivacyPolicyUrl(): String {
        return ""
    }



    override fun onMessage(message: String) {
        // The channel id here must match the id created below, or the notification has no channel
        // on Android 8.0 and later.
        val builder = NotificationCompat.Builder(context, "sdk_framework_admin")
            .setContentTitle(context.getString(R.string.awsdk_push_notification_msg_title))
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setContentText(context.getString(R.string.awsdk_push_notification_msg_content_app_unlocked))
            .setPriority(NotificationCompat.PRIORITY_MAX)
        val notification = builder.setColorAndIcon(context).build()
        // From Android 8.0 a notification is shown only on an existing channel, so the channel is
        // created before notify on every message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannelHelper = NotificationChannelHelper(context)
            val name = context.getString(R.string.awsdk_admin_notification_channel_name)
            val description = context.getString(R.string.awsdk_admin_notification_channel_des)
            notificationChannelHelper.createChannel("sdk_framework_admin", name, description, NotificationManager.IMPORTANCE_DEFAULT)
        }
        // The id comes from the clock. For example, 5000000000 % 2147483647 = 705032706. The
        // remainder stays below Int.MAX_VALUE, so toInt never overflows. Two messages in the same
        // millisecond share an id, and the second replaces the first.
        NotificationManagerCompat.from(context).notify((System.currentTimeMillis() % Int.MAX_VALUE).toInt(), notification)
    }

    override fun getServerUrl(): String {
        // Returns the package name, not a network address.
        return context.packageName
    }

    override fun getGroupId(): String? {
        return "1"
    }

    override fun getPassword(): ByteArray {
        // Kotlin's toByteArray encodes the device id string as UTF-8.
        return LanriLorDevice.getAwDeviceUid(context).toByteArray()
    }

    override fun getCipher(): CipherStore? {
        return null
    }

    override fun getRetryCount(): Int {
        return 1800000
    }

    override fun getRefreshInterval(): Int {
        return 28800000
    }
    override fun isBrandingAvailable(): Boolean {
        return false
    }
    override fun getBrandingController(): BrandingManager {
        return brandingMgr
    }

    override fun getDeviceServiceUri(): ServerAddress? {
        val sdkContext = SDKContextHolder.getInstance()
        val deviceHost = sdkContext.getConsolePreferences().getString("host", "")
        // A missing, empty or blank host yields null instead of a ServerAddress.
        return if (deviceHost.isNullOrBlank()) null else ServerAddress.create(deviceHost, false)
    }

    override fun getRepository(): CertPinRepository {
        return get(CertPinRepository::class.java)
    }

    override fun isEnrolled(): Boolean {
        return false
    }

    override fun initializeFeatureModule() {
        // Both the toggle and the manager come from Koin; with the toggle off, only a debug line
        // is logged.
        if (get(FeatureToggle::class.java).isFeatureModuleEnabled()) {
            get(FeatureModuleManager::class.java).initializeFeatureModule()
        } else {
            LanriLorLog.debug("AWSDKApplicationDelegate", "Feature Module is not enabled, skip initializing feature module")
        }
    }

    override fun isSettingsRequired(): Boolean {
        return true
    }

    override fun onSettingsChanged(keySet: Set<String>?) {
        // The compromised-protection check runs on the shared task queue, off the caller's thread.
        // The network refresh below runs at once on the caller's thread, so the two have no fixed
        // order.
        DefaultTaskQueue.submit(Runnable {
            val sdkContext = SDKContextHolder.getInstance()
            val bundle = sdkContext.getSdkSettings()?.getFirstBundle("CompromisedPoliciesV2")
            val arxanProtection = bundle?.getString("CompromisedProtection")
            // parseBoolean is true only for "true" in any letter case. A missing settings object,
            // bundle or key gives null here, and so false.
            if (java.lang.Boolean.parseBoolean(arxanProtection)) {
                val arxanSettingsIntent = Intent().setClass(context, ArxanIntentService::class.java)
                // The job id is the hash of the service class name, so every enqueue for this
                // service uses the same id.
                JobIntentService.enqueueWork(context,
                    ArxanIntentService::class.java,
                    ArxanIntentService::class.java.name.hashCode(),
                    arxanSettingsIntent)
            }
        })
        // Network access settings changed: refresh the network access state.
        if (keySet != null) {
            // Keys are matched by substring, and each matching key triggers its own refresh, so
            // two matching keys cause two refreshes.
            for (key in keySet) {
                if (key.contains("NetworkAccessV2")) {
                    NetworkAccessState.refreshNetworkAccess(context)
                }
            }
        }
    }

    override fun getListeners(chainCallBack: ResultCallback?): MutableList<SDKBaseHandler> {
        return mutableListOf()
    }

    override fun isBlockEnabled(): Boolean {
        return false
    }

    override fun isReady(): Boolean {
        // False in an isolated process or in the session-token process, and then initialize skips
        // its setup.
        return !ProcessUtils.isProcessIsolated() && !context.isSessionTokenProcess()
    }

    override fun onRotation(alias: String, certificateState: Int, certExpTime: Long) {
        // N/A
    }

    override fun resetSession() {
        // N/A
    }

    override fun getConfigType(): String {
        return "21"
    }

    override fun getSettingsEndpointPath(): String? {
        return null
    }

    override fun evaluateScript(script: String): Future<Boolean> {
        // All script-context methods forward to the single ContextDelegate created with this
        // object; results come back as Futures that callers must wait on.
        return chameleonDelegate.evaluateScript(script)
    }

    override fun setResourcePathMapping(prefix: String, path: String): Future<Boolean> {
        return chameleonDelegate.setResourcePathMapping(prefix, path)
    }

    override fun setStoragePathMapping(prefix: String, path: String): Future<Boolean> {
        return chameleonDelegate.setStoragePathMapping(prefix, path)
    }

    override fun startChameleonContext(config: Configuration): Future<Boolean> {
        return chameleonDelegate.startChameleonContext(config)
    }

    override fun chameleonContextCreate(app: Context) {
        chameleonDelegate.chameleonContextCreate(app)
    }

    /**
     * Declares the delegate's checked exceptions so Java callers must handle them.
     */
    @Throws(InterruptedException::class, ExecutionException::class)
    override fun stopChameleonContext() {
        chameleonDelegate.stopChameleonContext()
    }

    override fun registerFunction(name: String, factory: FunctionFactory) {
        chameleonDelegate.registerFunction(name, factory)
    }

    override fun emitEvent(eventId: String, eventData: String, isJSON: Boolean): Future<Boolean> {
        return chameleonDelegate.emitEvent(eventId, eventData, isJSON)
    }

    override fun hasEvent(eventId: String): Future<Boolean> {
        return chameleonDelegate.hasEvent(eventId)
    }

    override fun getCommandFactory(): CommandFactory {
        return DefaultCommandFactory()
    }

    override fun getSendConfig(): DelegatingCommandHandler {
        return CommandProcessor.getInstance(context)
    }

    override fun getSendThread(): CommandSendThread {
        // Casts the Application to CommandSendConfig, so this fails with ClassCastException if the
        // app does not implement that interface.
        return SdkCommandSendThread(context, this.application as CommandSendConfig)
    }

    override fun getFlags(): ConfigurationFlags {
        // The flags object Koin supplies is changed in place: for apps that fail the signature
        // check, operationalData is set to true before it is returned.
        val flags: ConfigurationFlags = get(ConfigurationFlags::class.java)
        val packageName = application.packageName
        val packageManager = application.packageManager
        if (!PackageSignatureCheckUtility.isLanriLorApp(packageName, packageManager)) {
            flags.put("operationalData", true)
        }
        return flags
    }

    override fun onSecurePreferenceError(code: PreferenceErrorListener.PreferenceErrorCode, vararg errorMessage: String?) {
        LanriLorLog.error("onSDKException: Report from secure preference. code = ${code.name}")
    }

    override fun onPreferenceError(code: PreferenceErrorListener.PreferenceErrorCode, vararg errorMessage: String?) {
        LanriLorLog.error("onPreferenceError: Report from secure preference. code = ${code.name}")
    }

    override fun createBeacon(tokens: Map<String, String>?): BeaconPayloadBuilder {
        return ExtrasBeaconPayloadBuilder(context, tokens)
    }

    override fun getBeaconCallbacks(): BeaconCallbacks {
        return BeaconSdkCallbacks()
    }

    override fun getDelegate(): AWSDKApplicationDelegate {
        return this
    }

    override fun getFallbackIntent(): Intent {
        // Throws on purpose: the application class has to supply its fallback intent.
        throw RuntimeException("getFallbackIntent() method has to be implemented in the application class")
    }

    override fun onSSLPinningRequestFailure(host: String, serverCACert: X509Certificate?) {
        // Like getFallbackIntent, this throws unless the application class handles the pinning
        // failure itself.
        throw RuntimeException("onSSLPinningRequestFailure(host, serverCACert) method has to be implemented in the application class")
    }

    override fun onSSLPinningValidationFailure(host: String, serverCACert: X509Certificate?) {
        throw RuntimeException("onSSLPinningValidationFailure(host, serverCACert) method has to be implemented in the application class")
    }

    /**
     * Replaces the system clipboard service with the secure clipboard; other services are returned unchanged.
     */
    override fun resolveSystemService(name: String, systemService: Any?): Any? {
        if (Context.CLIPBOARD_SERVICE == name) {
            // Below API 21 the platform clipboard is returned unwrapped.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return systemService
            // The secure clipboard is created once, from the first platform clipboard passed in.
            // Later calls reuse that instance and ignore the systemService they receive.
            if (SecureClipboardManager.getExistingInstance() == null) {
                val sdkContext = SDKContextHolder.getInstance()
                SecureClipboardManager.getInstance(context, systemService as ClipboardManager?, sdkContext.getSdkSettings())
            }
            return SecureClipboardManager.getExistingInstance()
        }
        return systemService
    }


    override fun getChangePasscodeIntents(): ChangePasscodeIntents {
        return unifiedPinContextDelegate.changePasscodeIntents
    }

    override fun getAttemptCounter(): AttemptCounter {
        return unifiedPinContextDelegate.attemptCounter
    }

    override fun getEscrowManager(): EscrowKeyManager {
        return unifiedPinContextDelegate.escrowManager
    }

    override fun getTokenStore(): TokenManager {
        return unifiedPinContextDelegate.tokenStore
    }

    override fun getKeyManager(): TokenKeyManager {
        return unifiedPinContextDelegate.keyManager
    }

    override fun getPinController(): UnifiedPinController {
        return unifiedPinContextDelegate.pinController
    }

    override fun getAppHmac(): ByteArray {
        // With no stored token an empty array is returned, never null.
        return sdkDataModel.getHmacToken() ?: ByteArray(0)
    }

    override fun getMainActivityIntent(): Intent {
        throw RuntimeException("getMainActivityIntent() method has to be implemented in the application class")
    }

    override fun getNightMode(): Int
    {
        // initialize passes this value to setDefaultNightMode, so the app starts in light mode
        // unless the Application overrides getNightMode.
        return AppCompatDelegate.MODE_NIGHT_NO
    }

    override fun initSdk(channelIdentifier: String?) {
        // The peer-to-peer context is built from the Application context on the first call to any
        // of these five methods.
        p2PContextDelegate.initSdk(channelIdentifier)
    }

    override fun registerChannel(channelIdentifier: String, channel: P2PChannel?) {
        p2PContextDelegate.registerChannel(channelIdentifier, channel)
    }

    override fun unregisterChannel(channelIdentifier: String) {
        p2PContextDelegate.unregisterChannel(channelIdentifier)
    }

    override fun getChannel(channelIdentifer: String): P2PChannel? {
        return p2PContextDelegate.getChannel(channelIdentifer)
    }

    override fun isAvailable(): Boolean {
        return p2PContextDelegate.isAvailable()
    }
}
