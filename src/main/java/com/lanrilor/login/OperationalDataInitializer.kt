/*
 * Feeds an operational-data reporting module with device, product, enrollment and feature values
 * taken from the SDK, the console preferences and the management server. Every method reads and
 * writes the same named Settings store, so values written in one method are stored alongside those
 * written by the others. initialiseOperationalData must run first: it starts the module, picks the
 * reporting server and registers the activity hook that repeats storeDeviceSettings,
 * overrideProductInfo and reportManagementMode on each activity start. The other public methods
 * are entry points for the rest of the SDK, and most queue their work through
 * OperationalDataStartup.launch or AsyncDispatcher.launch.
 */
package com.lanrilor.login

import android.app.Activity
import android.app.Application
import android.app.Application.ActivityLifecycleCallbacks
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.text.TextUtils
import android.util.Base64
import androidx.annotation.VisibleForTesting
import app.queue.AsyncDispatcher
import com.lanrilor.core.LanriLorDevice
import com.lanrilor.crypto.openssl.OpenSslCipher
import com.lanrilor.feature.FeatureToggle
import com.lanrilor.net.HMACHeader
import com.lanrilor.net.MDMStatusV1Message
import com.lanrilor.net.MDMStatusV2Message
import com.lanrilor.opdata.OpDataManagementMode
import com.lanrilor.sdk.LanriLorSDKConstants
import com.lanrilor.sdk.SDKManager
import com.lanrilor.sdk.configuration.ConfigurationProvider
import com.lanrilor.sdk.configuration.TypedSettings
import com.lanrilor.sdk.context.SDKContextHolder
import com.lanrilor.sdk.context.SessionStore
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel
import com.lanrilor.sdk.p2p.ChannelProvider
import com.lanrilor.sdk.p2p.CommonIdChannel
import com.lanrilor.sdk.p2p.P2PTimeoutPolicyProvider
import com.lanrilor.signaturevalidation.PackageSignatureCheckUtility
import com.lanrilor.util.LanriLorLog
import com.lanrilor.util.AppInfoUtils
import com.vmware.xsw.opdata.OperationalData
import com.vmware.xsw.opdata.OperationalDataStartup
import com.vmware.xsw.settings.Settings
import com.vmware.xsw.settings.Value
import com.vmware.xsw.settings.logger.LogHandler
import com.vmware.xsw.settings.logger.LoggerLevel
import com.vmware.xsw.settings.logger.Logger
import java.net.MalformedURLException
import java.util.UUID
import org.json.JSONException
import org.koin.core.KoinComponent
import org.koin.core.get
import org.koin.core.parameter.parametersOf

object OperationalDataInitializer : KoinComponent {

    private const val LOG_TAG = "OperationalDataInitializer"
    /**
     * Keys in the Settings store; SHARED_DEVICE_UUID_KEY is public, so code elsewhere can read the
     * shared device id under the same key.
     */
    private const val CUSTOMER_UUID_KEY = "store.secure.sdk.customer.uuid"
    private const val CONSOLE_ID_KEY = "store.secure.sdk.console.id"
    private const val CONSOLE_VERSION_KEY = "store.secure.sdk.console.version"
    private const val SDK_VERSION_KEY = "store.secure.sdk.version"
    private const val ENROLLMENT_STATUS_KEY = "store.secure.sdk.enrollmentStatus"
    private const val MANAGEMENT_MODE_KEY = "store.secure.sdk.managementMode"
    const val SHARED_DEVICE_UUID_KEY = "store.secure.shared.sdk.device.uuid"
    /**
     * Namespace passed with every feature value that setFeature reports.
     */
    private const val SDK_PACKAGE = "com.lanrilor.sdk"

    /**
     * Set only after OperationalDataStartup.initialize returns, so if that call throws, a later
     * call to initialiseOperationalData tries again.
     */
    var isInitialized = false

    fun initialiseOperationalData(application: Application, sdkDataModel: SDKDataModel) {
        // Makes repeat calls no-ops, so the server choice, log bridge and lifecycle callbacks are
        // each installed once per process.
        if (isInitialized) return
        LanriLorLog.debug(LOG_TAG, "Initializing operational data")

        OperationalDataStartup.initialize(application)

        isInitialized = true

        OperationalDataStartup.launch {
            // FLAG_DEBUGGABLE is a bit in the flags mask; a release build has the bit cleared, the
            // AND gives 0, and production is chosen.
            if (application.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE == 0) {
                LanriLorLog.info(LOG_TAG, "Use production endpoint for Operational Data")
                OperationalData.selectServer(OperationalData.ReportingServer.Production)
            } else {
                LanriLorLog.info(LOG_TAG, "Use staging endpoint for Operational Data")
                OperationalData.selectServer(OperationalData.ReportingServer.Staging)
            }
        }

        // Sends the module's own log output to LanriLorLog under the "ASMLog" tag; any level other
        // than the four listed is dropped.
        Logger.set(object : LogHandler {
            override fun log(level: LoggerLevel, message: String) {
                when (level) {
                    LoggerLevel.debug -> LanriLorLog.debug("ASMLog", message)
                    LoggerLevel.info -> LanriLorLog.info("ASMLog", message)
                    LoggerLevel.warning -> LanriLorLog.warning("ASMLog", message)
                    LoggerLevel.error -> LanriLorLog.error("ASMLog", message)
                    else -> {}
                }
            }
        })

        application.registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                // Nothing to do
            }

            // Runs on every activity start, not only the first, so device id, product info and
            // management mode are written again each time; generateLaunchEvent is called right
            // after the block is handed to launch, on the callback's thread.
            override fun onActivityStarted(activity: Activity) {
                OperationalDataStartup.launch {
                    storeDeviceSettings(application, sdkDataModel)
                    overrideProductInfo(application)
                    reportManagementMode(application)
                }
                LanriLorLog.debug(LOG_TAG, "Log application launch event")
                OperationalDataStartup.generateLaunchEvent()
            }

            override fun onActivityResumed(activity: Activity) {
                // Nothing to do
            }

            override fun onActivityPaused(activity: Activity) {
                // Nothing to do
            }

            override fun onActivityStopped(activity: Activity) {
                // Nothing to do
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
                // Nothing to do
            }

            override fun onActivityDestroyed(activity: Activity) {
                // Nothing to do
            }
        })
    }

    /**
     * The Settings handle is fetched on the caller's thread, while the network call and the writes
     * run later on AsyncDispatcher.
     */
    fun updateSettingsFromSdk(context: Context, sdkDataModel: SDKDataModel) {
        val settings = Settings.getByName("com.vmware.feature.operationaldata")

        AsyncDispatcher.launch {
            LanriLorLog.debug(LOG_TAG, "Updating Settings module with values from SDK and console")
            try {
                val customerGroupId = requestCustomerGroupId(context)
                // The customer UUID is written only when the server returned one, so an earlier
                // stored value is kept on failure or absence.
                customerGroupId?.let {
                    settings.setString(CUSTOMER_UUID_KEY, it)
                }
                val sdkContext = SDKContextHolder.getInstance()
                settings.setString(
                    CONSOLE_VERSION_KEY, sdkContext.getConsolePreferences().getString(
                        "console_version", ""
                    )
                )
            } catch (e: Exception) {
                // Also receives any failure from requestCustomerGroupId other than the two
                // exceptions it handles itself, including errors from send().
                LanriLorLog.error(LOG_TAG, "Failed to set value in Settings module", e)
            }
        }
    }

    /**
     * For apps that fail the signature check, replaces the reported product identity with a
     * generic SDK identity.
     */
    fun overrideProductInfo(context: Context) {
        val settings = Settings.getByName("com.vmware.feature.operationaldata")

        // Only third-party apps report themselves as the SDK product.
        if (!PackageSignatureCheckUtility.isLanriLorApp(
                context.packageName,
                context.packageManager
            )
        ) {
            LanriLorLog.debug(
                LOG_TAG,
                "Overriding product information for 3rd party application"
            )
            // The product id is the digest of the package name, Base64-encoded with NO_WRAP so the
            // value has no line breaks.
            settings.custom("set", "attributes.product.id", Value.createWithString(Base64.encodeToString(
                OpenSslCipher.digest(context.packageName), Base64.NO_WRAP)))
            settings.custom("set", "attributes.product.name", Value.createWithString("Workspace ONE SDK"))
            settings.custom("set", "attributes.product.version", Value.createWithString(AppInfoUtils.getVersionName()))
            settings.custom("set", "attributes.product.version.build", Value.createWithString(""))
        }
    }

    /**
     * The context must implement ChannelProvider, otherwise the cast throws ClassCastException;
     * when no channel exists for the default id, nothing is requested.
     */
    fun requestDeviceIdFromPeer(context: Context) {
        val commonIdProvider = context as ChannelProvider
        val channel = commonIdProvider.getChannel(CommonIdChannel.getDefaultId())
        if (channel != null) {
            val policyProvider = P2PTimeoutPolicyProvider.getInstance(context)
            // Timeout and time unit are both read from the policy for the same default channel id,
            // so the request waits as long as that channel's policy allows.
            channel.getDataFromPeers(policyProvider.getTimeout(CommonIdChannel.getDefaultId()), policyProvider.getTimeUnit(CommonIdChannel.getDefaultId()), 1, null)
        }
    }

    /**
     * Queries the management server's MDM status endpoint for the customer organization group UUID
     * and returns null when it cannot be read.
     */
    private fun requestCustomerGroupId(context: Context): String? {
        val sdkContext = SDKContextHolder.getInstance()
        val preferences = sdkContext.getConsolePreferences()
        val sessionStore = get<SessionStore>()
        var customerGroupId: String? = null
        // The request is signed with an HMAC header built from the session's HMAC token, the
        // package name as group id and the device uid.
        val headerSign =
            HMACHeader.Builder()
                .withData(sessionStore.getHmacToken())
                .withGroupId(context.packageName)
                .withField2(
                    LanriLorDevice.getAwDeviceUid(
                        context
                    )
                )
                .build()
        // The message is created through Koin with four positional parameters: an empty string,
        // the device uid, the console host (empty if unset) and the signed header.
        val mdmStatus = get<MDMStatusV2Message> {
            parametersOf(
                "",
                LanriLorDevice.getAwDeviceUid(context),
                preferences.getString("host", ""),
                headerSign
            )
        }
        try {
            mdmStatus.send()
            val mdmV2JsonResponse = mdmStatus.json
            // Returns null when the response has no JSON body or the body lacks the key; only URL
            // and JSON parse errors are caught here.
            if (mdmV2JsonResponse != null && mdmV2JsonResponse.has("CustomerOrganizationGroupUuId")) {
                customerGroupId = mdmV2JsonResponse.getString("CustomerOrganizationGroupUuId")
            }
        } catch (e: MalformedURLException) {
            LanriLorLog.error(LOG_TAG, "could not call mdm v2 status endpoint", e)
        } catch (e: JSONException) {
            LanriLorLog.error(LOG_TAG, "Failed to parse customer group id from JSON response", e)
        }
        return customerGroupId
    }

    /**
     * Makes sure an operational-data device id exists, then stores it with the SDK version and a
     * fixed console name.
     */
    fun storeDeviceSettings(context: Context, sdkDataModel: SDKDataModel) {
        LanriLorLog.debug(LOG_TAG, "Check if device id for Operational Data exists")
        // A missing or blank id first triggers a request to peer apps so a shared id can be
        // reused.
        if (sdkDataModel.getOpDataUuid().isNullOrBlank()) {
            LanriLorLog.debug(LOG_TAG, "Trying to get device id from peer")
            requestDeviceIdFromPeer(context)
            // The id is read again so that a value stored by the peer request is used; only when
            // it is still null or empty is a random UUID saved. An id made only of spaces is not
            // replaced at this step.
            if (TextUtils.isEmpty(sdkDataModel.getOpDataUuid())) {
                sdkDataModel.setOpDataUuid(UUID.randomUUID().toString())
            }
        }
        val settings = Settings.getByName("com.vmware.feature.operationaldata")
        settings.setString(SHARED_DEVICE_UUID_KEY, sdkDataModel.getOpDataUuid())
        settings.setString(SDK_VERSION_KEY, AppInfoUtils.getVersionName())
        settings.setString(CONSOLE_ID_KEY, "Workspace ONE UEM")
    }

    /**
     * Writes an empty string rather than removing the key, so the key stays present with no value.
     */
    fun clearManagementMode() {
        try {
            val settings = Settings.getByName("com.vmware.feature.operationaldata")
            LanriLorLog.debug(LOG_TAG, "Clearing enrollment state on un-enrollment")
            settings.setString(MANAGEMENT_MODE_KEY, "")
        } catch (e: Exception) {
            LanriLorLog.error(LOG_TAG, "Failed to set management mode in Settings module", e)
        }
    }

    /**
     * The enum is mapped to its string inside the launched block, so the write happens when
     * OperationalDataStartup runs it.
     */
    fun updateEnrollmentStatus(enrollmentStatus: MDMStatusV1Message.Response.EnrollmentStatus) {
        OperationalDataStartup.launch {
            val settings = Settings.getByName("com.vmware.feature.operationaldata")
            settings.setString(ENROLLMENT_STATUS_KEY, enrollmentStatusToString(enrollmentStatus))
        }
    }

    fun setFeature(
        settings: Settings,
        sdkConfig: TypedSettings,
        appContext: Context,
    ) {
        LanriLorLog.debug(LOG_TAG, "Set SDK feature to Operational Data lifecycle tracking")
        // All feature reporting below runs later, inside the block given to
        // OperationalDataStartup.launch.
        OperationalDataStartup.launch {
            // Only contexts that implement ConfigurationProvider contribute flags; each map entry
            // is reported as one key/value feature pair.
            if ((appContext is ConfigurationProvider) && appContext.getFlags() != null) {
                val sdkFlags = appContext.getFlags()!!
                sdkFlags.toMap().forEach { map ->
                    OperationalData.setFeatureData(SDK_PACKAGE, map.key to map.value)
                }
            }

            // For these four policy values, a missing string is reported as "" so the feature key
            // is always sent.
            sdkConfig.getFirstBundle("PasscodePoliciesV2").getString("EnableSingleSignOn").let {
                OperationalData.setFeatureData(SDK_PACKAGE, "EnableSingleSignOn" to (it ?: ""))
            }
            sdkConfig.getFirstBundle("PasscodePoliciesV2").getString("AuthenticationType").let {
                OperationalData.setFeatureData(SDK_PACKAGE, "AuthenticationType" to (it ?: ""))
            }
            sdkConfig.getFirstBundle("PasscodePoliciesV2").getString("EnableIntegratedAuthentication").let {
                OperationalData.setFeatureData(SDK_PACKAGE, "EnableIntegratedAuthentication" to (it ?: ""))
            }
            sdkConfig.getFirstBundle("AppTunnelingPoliciesV2").getString("EnableAppTunnel").let {
                OperationalData.setFeatureData(SDK_PACKAGE, "EnableAppTunnel" to (it ?: ""))
            }
            val dataLossPreventionSettings = sdkConfig.getFirstBundle("DataLossPreventionV2")
            // String.toBoolean ignores case, so "True" enables reporting while "yes" or "1" do
            // not; a missing bundle or value skips the whole block.
            dataLossPreventionSettings?.getString("EnableDataLossPrevention")?.toBoolean()?.let {
                if (it) {
                    LanriLorLog.debug(LOG_TAG, "Data loss prevention is enabled, report it to Opdata feature tracking")
                    // When enabled, every key in the data loss prevention bundle is reported, with
                    // "false" used for any key that has no string value.
                    dataLossPreventionSettings.keySet().forEach { key ->
                        OperationalData.setFeatureData(SDK_PACKAGE,
                            key to dataLossPreventionSettings.getString(key, "false"))
                    }
                }
            }
            val featureToggle = get<FeatureToggle>()
            // Each registered feature id is reported with its enabled state, using false as the
            // default; a null registry reports nothing.
            if (featureToggle.isFeatureModuleEnabled()) {
                LanriLorLog.info(LOG_TAG, "Feature module is enabled. Report feature to Opdata feature tracking")
                featureToggle.getFeatureRegistry()?.getFeatureIds()?.forEach { featureId ->
                    OperationalData.setFeatureData(SDK_PACKAGE,
                        featureId to featureToggle.isFeatureEnabled(featureId, false))
                }
            }
        }
    }

    @VisibleForTesting
    fun reportManagementMode(context: Context) {
        try {
            val settings = Settings.getByName("com.vmware.feature.operationaldata")

            // No enrolled anchor app means the app runs standalone, unless one of the two checks
            // below returns early without writing.
            val value = if (TextUtils.isEmpty(SDKManager.getCurrentEnrolledAnchorAppPackage(context))) {
                // The app's own package is in the SDK's PACKAGE_NAMES list, so nothing is reported
                // until it is enrolled.
                if (LanriLorSDKConstants.PACKAGE_NAMES.contains(context.packageName)) {
                    LanriLorLog.debug(LOG_TAG, "Skip reporting management mode as HUB is not yet enrolled")
                    return
                }
                val sdkContext = SDKContextHolder.getInstance()
                // A fetch time of 0, the default when the key is absent, means SDK settings were
                // never fetched, so standalone is not yet reported.
                if (sdkContext.getConsolePreferences().getLong("sdk_settings_fetch_time", 0L) == 0L) {
                    return
                }
                LanriLorLog.debug(LOG_TAG, "Reporting operational data management mode as 'standalone'")
                OpDataManagementMode.STAND_ALONE.valueForSuperCollider
            } else {
                val sdkManager = SDKManager.init(context)
                val anchorAppEnrollmentState = sdkManager.anchorAppEnrollmentStatus
                // With an enrolled anchor app, the mode comes from that app's enrollment state
                // through OpDataManagementMode.fromEnrollmentState.
                OpDataManagementMode.Companion.fromEnrollmentState(anchorAppEnrollmentState).let {
                    LanriLorLog.debug(LOG_TAG, "Reporting operational data management mode as '${it.valueForSuperCollider}'")
                    it.valueForSuperCollider
                }
            }

            settings.setString(MANAGEMENT_MODE_KEY, value)
        } catch (e: Exception) {
            LanriLorLog.error(LOG_TAG, "Failed to set management mode in Settings module", e)
        }
    }

    /**
     * Gives each listed status a fixed name; UnEnrolled is written as "Unenrolled", and any status
     * not listed becomes "Other".
     */
    private fun enrollmentStatusToString(enrollmentStatus: MDMStatusV1Message.Response.EnrollmentStatus): String {
        return when (enrollmentStatus) {
            MDMStatusV1Message.Response.EnrollmentStatus.Enrolled -> "Enrolled"
            MDMStatusV1Message.Response.EnrollmentStatus.UnEnrolled -> "Unenrolled"
            MDMStatusV1Message.Response.EnrollmentStatus.DeviceNotFound -> "DeviceNotFound"
            MDMStatusV1Message.Response.EnrollmentStatus.Discovered -> "Discovered"
            MDMStatusV1Message.Response.EnrollmentStatus.Registered -> "Registered"
            MDMStatusV1Message.Response.EnrollmentStatus.Retired -> "Retired"
            MDMStatusV1Message.Response.EnrollmentStatus.EnterpriseWipePending -> "EnterpriseWipePending"
            MDMStatusV1Message.Response.EnrollmentStatus.DeviceWipePending -> "DeviceWipePending"
            MDMStatusV1Message.Response.EnrollmentStatus.EnrollmentInProgress -> "EnrollmentInProgress"
            else -> "Other"
        }
    }
}
