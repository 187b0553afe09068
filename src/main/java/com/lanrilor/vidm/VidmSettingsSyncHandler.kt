/*
 * Runs in the SDK handler chain to fetch VIDM and GreenBox settings in the background and store
 * them in console preferences. When VIDM is configured, it also sets an enrollment-status cookie
 * for the VIDM server in the WebView. handle decides from app flags and stored preferences whether
 * to fetch, and passes the model on with proceed without waiting. The background task uses
 * VidmSettingsFetcher, then may refresh HubServicesAdministrator and query the MDM status
 * endpoint, caching the derived status so later runs skip that request.
 */
package com.lanrilor.vidm

import android.content.Context
import android.webkit.CookieManager
import app.queue.AsyncDispatcher
import com.lanrilor.core.LanriLorDevice
import com.lanrilor.hubservices.HubServicesAdministrator
import com.lanrilor.net.HMACHeader
import com.lanrilor.net.MDMStatusV2Message
import com.lanrilor.sdk.configuration.ConfigurationProvider
import com.lanrilor.sdk.context.SDKContext
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel
import com.lanrilor.sdk.context.awsdkcontext.handlers.SDKBaseHandler
import com.lanrilor.util.LanriLorLog
import java.net.HttpURLConnection
import org.koin.core.KoinComponent
import org.koin.core.parameter.parametersOf

private const val TAG = "VIDMSettingsFetch"
/**
 * This is the cookie name written for the VIDM server; the two values below come from
 * fetchEnrollmentStatus.
 */
const val ENROLLMENT_STATUS_KEY = "ENROLLMENT_STATUS"
const val MANAGED_STATUS = "managed"
const val REGISTERED_STATUS = "registered"

internal class VidmSettingsSyncHandler(private val context: Context) : SDKBaseHandler(),
    KoinComponent {
    override fun handle(sdkDataModel: SDKDataModel?) {
        logStart(sdkDataModel)
        // When both the vidmIxraRia and workHourAccessEnabled flags are off, nothing is fetched.
        if (!isVidmIxraRiaEnabled()) {
            LanriLorLog.debug(
                TAG, "VIDM settings fetch feature disabled by app"
            )
            proceed(sdkDataModel)
            return
        }
        // True when the required URLs are already stored, so no fetch happens and hub services are
        // refreshed from the stored values.
        if (isSettingsMissing()) {
            LanriLorLog.debug(TAG, "VIDM settings already fetched")
            proceed(sdkDataModel)
            initializeHubServicesClient()
            return
        }
        // A null model skips the fetch, but the chain still proceeds.
        sdkDataModel?.let { fetchVidmSettings(it) }
        proceed(sdkDataModel)
    }

    fun fetchVidmSettings(
        sdkDataModel: SDKDataModel,
    ) {
        // The fetch, the preference writes and the enrollment request all run in this task, so the
        // proceed call in handle does not wait for any of them.
        AsyncDispatcher.launch {
            LanriLorLog.debug(TAG, "Fetching VIDM settings")

            val fetcher: VidmSettingsMessage.VidmSettingsFetcher = getKoin().get()
            fetcher.fetchSettings(sdkDataModel) { vidmSettings, isSuccess ->
                if (!isSuccess) return@fetchSettings

                // A failed fetch returns early above, so stored values are replaced only after a
                // 200 or 204; a 204 stores false flags and empty URLs.
                val editor = getKoin().get<SDKContext>().consolePreferences.edit()
                editor.putBoolean("isVidmEnabled", vidmSettings.isVidmConfigured)
                editor.putString("vidmServerUrl", vidmSettings.vidmServerUrl)
                editor.putBoolean("isGreenBoxEnabled", vidmSettings.isGreenBoxCatalogEnabled)
                editor.putString("greenBoxServerUrl", vidmSettings.greenBoxServerURL)
                editor.apply()

                // apply updates the in-memory preferences at once, so this check sees the values
                // just written.
                if (isSettingsMissing()) {
                    initializeHubServicesClient()
                }

                if (vidmSettings.isVidmConfigured && vidmSettings.vidmServerUrl.isNotEmpty()) {
                    val enrollmentStatus = fetchEnrollmentStatus(sdkDataModel)
                    if (enrollmentStatus != null) {
                        LanriLorLog.info(
                            TAG,
                            "Setting VIDM ENROLLMENT_STATUS=$enrollmentStatus cookie to WebView"
                        )
                        CookieManager.getInstance().setCookie(
                            vidmSettings.vidmServerUrl,
                            "${ENROLLMENT_STATUS_KEY}=$enrollmentStatus"
                        )
                    }
                }
            }
        }
    }

    /**
     * A cached status skips the network call; only a mapped status is cached, so a failed or
     * unmapped result is requested again on the next fetch.
     */
    private fun fetchEnrollmentStatus(sdkDataModel: SDKDataModel): String? {
        val preferences = getKoin().get<SDKContext>().consolePreferences
        val cachedStatus = preferences.getString("enrollmentStatusForVidm", null)
        if (cachedStatus != null) return cachedStatus

        val sessionKey = sdkDataModel.getHmacToken()
        val awHost = sdkDataModel.serverUrl
        val awDeviceUid = LanriLorDevice.getAwDeviceUid(context)
        val hmacHeader = HMACHeader.Builder()
            .withData(sessionKey)
            .withGroupId(context.packageName)
            .withField4(awDeviceUid)
            .build()

        val message = getKoin().get<MDMStatusV2Message>(parameters = {
            parametersOf("", awDeviceUid, awHost, hmacHeader)
        })
        return try {
            message.send()
            if (message.responseStatusCode == HttpURLConnection.HTTP_OK) {
                val json = message.json
                val managedBy = json?.getInt("ManagedBy")
                // Maps the console's ManagedBy value to the enrollment status sent to VIDM
                val status = when (managedBy) {
                    // For example, ManagedBy 1 gives managed, and 2, 4 or 5 give registered; a
                    // null json or any other value gives null and nothing is cached.
                    1 -> MANAGED_STATUS
                    2, 4, 5 -> REGISTERED_STATUS
                    else -> null
                }
                val editor = preferences.edit()
                if (status != null) {
                    editor.putString("enrollmentStatusForVidm", status)
                    editor.apply()
                }
                status
            } else null
        } catch (e: Exception) {
            LanriLorLog.error(
                TAG,
                "Error fetching enrollment status from MDM Status endpoint",
                e
            )
            null
        }
    }

    private fun initializeHubServicesClient() {
        LanriLorLog.debug(TAG, "initializeHubServicesClient() called")
        getKoin().get<HubServicesAdministrator>().refreshConfig()
    }

    private fun isSettingsMissing(): Boolean {
        val preferences = getKoin().get<SDKContext>().consolePreferences

        val vidmServerUrlUnavailable = preferences.getString("vidmServerUrl", null).isNullOrEmpty()
        val greenboxServerUrlUnavailable = preferences.getString("greenBoxServerUrl", null).isNullOrEmpty()

        // For example, a stored vidmServerUrl with work hour access off gives true; with it on,
        // greenBoxServerUrl must also be stored; an empty vidmServerUrl always gives false.
        return !vidmServerUrlUnavailable && (!isWorkHourAccessEnabled() || !greenboxServerUrlUnavailable)
    }

    private fun isVidmIxraRiaEnabled(): Boolean {
        // The context must implement ConfigurationProvider, or this cast throws.
        val flags = (context as ConfigurationProvider).getFlags()
        return flags?.getBooleanOrDefault(
            "vidmIxraRia", false
        )!! || isWorkHourAccessEnabled()
    }

    private fun isWorkHourAccessEnabled(): Boolean {
        val flags = (context as ConfigurationProvider).getFlags()
        return flags?.getBooleanOrDefault("workHourAccessEnabled", false)!!
    }
}
