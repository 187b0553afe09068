/*
 * Base Application class that routes the SDK application contract through one
 * AWSDKApplicationDelegate instance created when the object is constructed. Nearly every override
 * forwards its arguments and return value unchanged to that delegate, so behaviour lives there and
 * this class only binds it to Android's lifecycle. Android calls attachBaseContext first, which
 * hands this application to the delegate's attachContext, and later onCreate, which runs
 * initialize with the same instance. getSystemService is also routed, so the delegate sees every
 * platform service lookup. Subclasses must supply the fallback intent and the two
 * certificate-pinning failure callbacks, and getCustomBlockUI comes from UiFactory instead of the
 * delegate.
 */
package com.lanrilor.app

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.multidex.MultiDexApplication
import com.lanrilor.bizlib.beacon.BeaconPayloadBuilder
import com.lanrilor.bizlib.command.CommandFactory
import com.lanrilor.bizlib.command.CommandSendThread
import com.lanrilor.bizlib.command.handler.DelegatingCommandHandler
import com.lanrilor.certpinning.hostpinning.CertPinRepository
import com.lanrilor.crypto.CipherStore
import com.lanrilor.keymanagement.unifiedpin.contract.AttemptCounter
import com.lanrilor.keymanagement.unifiedpin.contract.ChangePasscodeIntents
import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinController
import com.lanrilor.keymanagement.unifiedpin.escrow.EscrowKeyManager
import com.lanrilor.keymanagement.unifiedpin.hwbacked.TokenKeyManager
import com.lanrilor.keymanagement.unifiedpin.hwbacked.TokenManager
import com.lanrilor.login.branding.BrandingController
import com.lanrilor.net.ServerAddress
import com.lanrilor.sdk.configuration.ConfigurationFlags
import com.lanrilor.sdk.configuration.SettingsCallback
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations
import com.lanrilor.sdk.context.awsdkcontext.UiFactory
import com.lanrilor.sdk.context.awsdkcontext.handlers.SDKBaseHandler
import com.lanrilor.sdk.p2p.P2PChannel
import com.lanrilor.storage.PreferenceErrorListener
import com.vmware.chameleon.Configuration
import com.vmware.chameleon.function.FunctionFactory
import com.vmware.ws1.wha.ui.BlockUI
import app.base.beacon.api.BeaconCallbacks
import app.contract.CopyPasteManager
import java.security.cert.X509Certificate
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future

abstract class AWApplication : MultiDexApplication(), AWSDKApplication {

    /**
     * Initialized during construction, so it already exists when Android invokes attachBaseContext
     * or getSystemService before onCreate; it is the only state this class holds.
     */
    private val delegate = AWSDKApplicationDelegate()

    /**
     * Each getter like this reads the matching delegate property on every call; nothing is cached
     * here, so the result reflects the delegate's state at that moment.
     */
    override fun getPinController(): UnifiedPinController {
        return delegate.pinController
    }

    override fun onMessage(message: String) {
        delegate.onMessage(message)
    }

    override fun initializeFeatureModule() {
        delegate.initializeFeatureModule()
    }

    override fun getConfigType(): String {
        return delegate.getConfigType()
    }

    override fun getTimeoutMillis(): Int {
        return delegate.timeoutMillis
    }

    override fun getLaunchIntent(): Intent {
        return delegate.launchIntent
    }

    override fun getTokenStore(): TokenManager {
        return delegate.tokenStore
    }

    override fun getPrivacyPolicyUrl(): String {
        return delegate.privacyPolicyUrl
    }

    override fun getHandler(): SettingsCallback {
        return delegate.handler
    }

    override fun getKeyManager(): TokenKeyManager {
        return delegate.keyManager
    }

    /**
     * Reached from onCreate with this instance; the method returns Unit, so the return only passes
     * the delegate call through.
     */
    override fun initialize(application: Application) {
        return delegate.initialize(application)
    }

    override fun isEnrolled(): Boolean {
        return delegate.isEnrolled
    }

    override fun getServerUrl(): String {
        return delegate.serverUrl
    }

    override fun startServices() {
        delegate.startServices()
    }

    override fun setUpLogging() {
        delegate.setUpLogging()
    }

    override fun isPromptRequired(): Boolean {
        return delegate.isPromptRequired
    }

    override fun isStandAloneAllowed(): Boolean {
        return delegate.isStandAloneAllowed()
    }

    override fun isReady(): Boolean {
        return delegate.isReady()
    }

    override fun getSettingsEndpointPath(): String? {
        return delegate.settingsEndpointPath
    }

    /**
     * Channels are registered, looked up and removed by identifier, and all three operations go to
     * the same delegate, so a channel registered here is the one getChannel consults.
     */
    override fun getChannel(channelIdentifer: String): P2PChannel? {
        return delegate.getChannel(channelIdentifer)
    }

    override fun initSdk(channelIdentifier: String?) {
        delegate.initSdk(channelIdentifier)
    }

    override fun isBrandingAvailable(): Boolean {
        return delegate.isBrandingAvailable
    }

    /**
     * The spread operator re-expands the collected array, so the delegate receives the same
     * separate arguments; for example, two messages stay two arguments instead of one array.
     */
    override fun onSecurePreferenceError(
        code: PreferenceErrorListener.PreferenceErrorCode,
        vararg errorMessage: String?
    ) {
        delegate.onSecurePreferenceError(code,*errorMessage)
    }

    override fun resetSession() {
        delegate.resetSession()
    }

    override fun createBeacon(tokens: MutableMap<String, String>?): BeaconPayloadBuilder {
        return delegate.createBeacon(tokens)
    }

    override fun onPreferenceError(
        code: PreferenceErrorListener.PreferenceErrorCode,
        vararg errorMessage: String?
    ) {
        // Spread for the same reason as in onSecurePreferenceError, keeping the messages as
        // separate varargs.
        delegate.onPreferenceError(code,*errorMessage)
    }

    override fun isSettingsRequired(): Boolean {
        return delegate.isSettingsRequired
    }

    override fun onSettingsChanged(keySet: Set<String>?) {
        delegate.onSettingsChanged(keySet)
    }

    /**
     * super must run first so the base context is set before the delegate receives the
     * application; attachContext is called through this class's open override, so a subclass
     * override of attachContext stays on this path.
     */
    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        return attachContext(this)
    }

    override fun getListeners(chainCallBack: SdkContextOperations.ResultCallback?):
            MutableList<SDKBaseHandler> {
        return delegate.getListeners(chainCallBack)
    }

    override fun resolveSystemService(name: String, systemService: Any?): Any? {
        return delegate.resolveSystemService(name,systemService)
    }

    override fun getSendConfig(): DelegatingCommandHandler {
        return delegate.getSendConfig()
    }

    override fun getBeaconCallbacks(): BeaconCallbacks {
        return delegate.beaconCallbacks
    }

    override fun chameleonContextCreate(app: Context) {
        delegate.chameleonContextCreate(app)
    }

    /**
     * Returns the delegate's own getDelegate result rather than the private field.
     */
    override fun getDelegate():ApplicationDelegate {return  delegate.getDelegate() }

    override fun registerChannel(channelIdentifier: String, channel: P2PChannel?){
        delegate.registerChannel(channelIdentifier,channel)
    }

    /**
     * Named arguments bind each string to its parameter, since eventId and eventData share a type
     * and a swapped call would still compile.
     */
    override fun emitEvent(eventId: String, eventData: String, isJSON: Boolean): Future<Boolean> {
        return delegate.emitEvent(eventId = eventId, eventData = eventData, isJSON = isJSON)
    }

    override fun evaluateScript(script: String): Future<Boolean> {
        return delegate.evaluateScript(script)
    }

    override fun getAppHmac(): ByteArray {
        return delegate.appHmac
    }

    /**
     * The only member answered without the delegate: UiFactory builds the block screen from this
     * application, and the nullable return allows no custom screen.
     */
    override fun getCustomBlockUI(): BlockUI? {
        return UiFactory.createUi(this)
    }

    override fun getPassword(): ByteArray {
        return delegate.password
    }

    override fun getContext(): Context {
        return delegate.context
    }

    override fun getMainActivityIntent(): Intent {
        return delegate.getMainActivityIntent()
    }

    override fun hasEvent(eventId: String): Future<Boolean> {
        return delegate.hasEvent(eventId = eventId)
    }

    override fun isBlockEnabled(): Boolean {
        return delegate.isBlockEnabled
    }

    override fun isAvailable(): Boolean {
        return delegate.isAvailable
    }

    override fun getSendThread(): CommandSendThread {
        return delegate.sendThread
    }

    override fun getNightMode(): Int {
        return delegate.nightMode
    }

    override fun attachContext(application: Application) {
        delegate.attachContext(application)
    }

    /**
     * Marked final so no subclass can skip initialization; super.onCreate runs first, then
     * initialize, and by then attachContext has already run from attachBaseContext.
     */
    final override fun onCreate() {
        super.onCreate()
        initialize(this)
    }

    override fun getNotificationIcon(): Int {
        return delegate.notificationIcon
    }

    override fun getBlockIntent(): Intent? {
        return delegate.blockIntent
    }

    /**
     * Left to each concrete application, together with the two pinning callbacks below; these
     * three are the only members the delegate does not answer.
     */
    abstract override fun getFallbackIntent(): Intent

    override fun getGroupId(): String? {
        return delegate.groupId
    }

    override fun registerFunction(name: String, factory:FunctionFactory) {
        delegate.registerFunction(name,factory)
    }

    override fun unregisterChannel(channelIdentifier: String){
        delegate.unregisterChannel(channelIdentifier)
    }

    /**
     * Receives the host whose pin check failed; the server CA certificate is nullable, so
     * implementations must cope with its absence.
     */
    abstract override fun onSSLPinningValidationFailure(host: String, serverCACert: X509Certificate?)

    abstract override fun onSSLPinningRequestFailure(host: String, serverCACert: X509Certificate?)

    override fun getCipher(): CipherStore? {
        return delegate.cipher
    }

    override fun getDeviceServiceUri(): ServerAddress? {
        return delegate.deviceServiceUri
    }

    override fun getRepository(): CertPinRepository {
        return delegate.repository
    }

    override fun getRefreshInterval(): Int {
        return delegate.refreshInterval
    }

    override fun getRetryCount(): Int {
        return delegate.retryCount
    }

    override fun getAttemptCounter(): AttemptCounter {
        return delegate.attemptCounter
    }

    /**
     * Both path-mapping setters return a Future, so the caller learns the outcome only when it
     * completes, not when this method returns.
     */
    override fun setResourcePathMapping(prefix: String, path: String): Future<Boolean> {
        return delegate.setResourcePathMapping(prefix,path)
    }

    override fun getCommandFactory(): CommandFactory {
        return delegate.commandFactory
    }

    override fun setStoragePathMapping(prefix: String, path: String): Future<Boolean> {
        return delegate.setStoragePathMapping(prefix,path)
    }

    /**
     * Host, certificate state code and expiry time pass to the delegate unchanged; this class does
     * not interpret them.
     */
    override fun onRotation(host: String, certificateState: Int, certExpTime: Long) {
        delegate.onRotation(host, certificateState, certExpTime)
    }

    @Throws(InterruptedException::class, ExecutionException::class)
    override fun stopChameleonContext() {
        return delegate.stopChameleonContext()
    }

    /**
     * Asks the platform first and lets the delegate return that service or another for the same
     * name; a null platform result is passed on too, leaving the decision to the delegate.
     */
    public override fun getSystemService(name: String): Any? {
        return resolveSystemService(name, super.getSystemService(name));
    }
    override fun getChangePasscodeIntents(): ChangePasscodeIntents {
        return delegate.changePasscodeIntents
    }

    override fun getEscrowManager(): EscrowKeyManager {
        return delegate.escrowManager
    }

    override fun getBrandingController(): BrandingController {
        return delegate.brandingController
    }

    override fun getFlags(): ConfigurationFlags? {
        return delegate.flags
    }

    override fun startChameleonContext(config: Configuration): Future<Boolean> {
        return delegate.startChameleonContext(config)
    }

    override fun provide(): CopyPasteManager {
        return delegate.provide()
    }
}
