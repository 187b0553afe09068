/*
 * Fetches signed feature-configuration payloads from an SDK source and an optional app source,
 * checks them against a bundled root certificate, persists them with SHA-256 hashes in the console
 * preferences, and pushes the merged result to registered listeners. refresh is the entry point:
 * depending on the last fetch time it either launches fetchFromRemote on the IO dispatcher or
 * replays the stored payloads through loadStoredConfig. Both paths end in parseAndStore, which
 * merges the two payloads into one FeaturesConfigHolder and hands it to notifyListeners. Hashes
 * computed before the SDK is active wait in memory until the state listener registered in the
 * constructor writes them and calls validateStoredConfig, which clears and re-fetches when a
 * stored payload no longer matches its hash.
 */
package com.lanrilor.feature.remote

import android.util.Base64
import androidx.annotation.VisibleForTesting
import com.lanrilor.app.ComponentMarker
import com.lanrilor.feature.payloadvalidation.ConfigValidator
import com.lanrilor.sdk.context.SDKContext
import com.lanrilor.sdk.context.SDKContextHolder
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations
import com.lanrilor.util.LanriLorLog
import com.lanrilor.util.CertificateUtils
import app.config.model.FeaturesConfigHolder
import app.config.model.StateValueConfig
import app.config.provider.ConfigProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import org.koin.core.KoinComponent
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.HashSet
import java.util.Locale

/**
 * Fetches feature flag configuration from the console and notifies
 * registered listeners via [FeaturesConfigHolder].
 *
 * - Payloads from an enabled source are validated against the bundled root certificate.
 * - Config is parsed before being persisted to SharedPreferences.
 */
@ComponentMarker
class AWRemoteSource(
    val sdkRemoteConfigProvider: ConfigSource,
    val appRemoteConfigProvider: ConfigSource? = null
) : ConfigProvider, KoinComponent {
    /**
     * The two flags live in the companion object, so one copy is shared by every instance in the
     * process; fetchInProgress is set on the calling thread and cleared from the IO coroutine.
     */
    companion object {
        private const val sourceTag = "AWRemoteSource"
        private const val featureModuleName = "SDK Feature Module"
        // CA certificate, base64 encoded
        const val caCertificateBase64 =
            "MIIDjDCCAnSgAwIBAgIQNtBAfTRHYppGQ2gh1mo3TDANBgkqhkiG9w0BAQsFADBFMRIwEAYKCZIm" +
                    "iZPyLGQBGRYCQUQxFDASBgoJkiaJk/IsZAEZFgRBc2RrMRkwFwYDVQQDExBBc2RrLUFTREtBRDAx" +
                    "LUNBMB4XDTIwMDEyMzIxNDIxNVoXDTMwMDEyMjIxNTIxNFowRTESMBAGCgmSJomT8ixkARkWAkFE" +
                    "MRQwEgYKCZImiZPyLGQBGRYEQXNkazEZMBcGA1UEAxMQQXNkay1BU0RLQUQwMS1DQTCCASIwDQYJ" +
                    "KoZIhvcNAQEBBQADggEPADCCAQoCggEBAKf3CpFgF7YL9dMppPaeVXsoerQHZD/V5LvjxyiWGC+V" +
                    "XRC0kHiRJ5RZokk9yS8q8GZp9ZhfRqaJ4QO3KU2Ny1Uo5wcnlM7kpTN2nXxMPe0ojq7+v/q0AbOY" +
                    "LsOseC4QUAeRFh8UaiwJ+85CcGPY+dl1QGJvtJDqZ8CG3LUpKoWYHMHYy+LrsC59XggWIIVAKrHW" +
                    "dTmLyG04IHgv9e0jnXIxHQBU0nC2qnuz2L93CJrNAqBN9/4N86OOTq4M8eDcHWVUwUuE4sF0SZxl" +
                    "C+1ZtBOU5oDCjltiebJPpuLi5/gPt3gl8utu47XelrWeYOgYs5PdvtfSjj9eBqld1VoDbYkCAwEA" +
                    "AaN4MHYwCwYDVR0PBAQDAgGGMA8GA1UdEwEB/wQFMAMBAf8wHQYDVR0OBBYEFDWQuG1U/CZNpmc4" +
                    "MIKEz3CRwvRfMBIGCSsGAQQBgjcVAQQFAgMBAAEwIwYJKwYBBAGCNxUCBBYEFK/1pc0q4PbmTlcW" +
                    "pgtJwNcxrHHgMA0GCSqGSIb3DQEBCwUAA4IBAQB+NmU6DSCRJ7KiJGM7RNdnnqwnWkZXMKmc38BR" +
                    "+wd+LZ93tXtSYkW22Sy3ATofqsSKAzgMNi1Z47/Jxd6oyZlh4Pp6nk5/Sl1r4lPe8oCB1sXuCyTv" +
                    "gFtG82p82ykvX91h8/ddtte4nTlpbBzV4P7GvMcQ3vbxMIR1NIOF4RKk4FFF2Z2cmDqhZr7x3s0w" +
                    "z61UP13Mtswu/t8QuUPNPOIJAz/CHRfCCGDH1ooQq09HMrHycDkYq/3NWNr281y2b1WppZ0+Lwh+" +
                    "Sh9CZg2NntzQAInX5BV0xrXp5wLYLhtK3Q32RWzTLA87Y7V9fARxjJ00XjNqImh1nYydJikTyo3C"
          // Root certificate used to validate signed payloads, base64 encoded PEM
        const val rootCertificateBase64 = "LS0tLS1CRUdJTiBDRVJUSUZJQ0FURS0tLS0tCk1JSUVlVENDQTJHZ0F3SUJBZ0lFV3BodkhEQU5CZ2txaGtpRzl3MEJBUXNG" +
                "QURCN01Rc3dDUVlEVlFRR0V3SlYKVXpFUE1BMEdBMVVFQ2hNR1ZrMTNZWEpsTVJVd0V3WURWUVFMRXd4" +
                "RlZVTWdVMlZ5ZG1salpYTXhJakFnQmdOVgpCQXNUR1VObGNuUnBabWxqWVhScGIyNGdRWFYwYUc5eWFY" +
                "UnBaWE14SURBZUJnTlZCQU1URjFaTmQyRnlaU0JCCmFYSlhZWFJqYUNCU2IyOTBJRU5CTUI0WERURTRN" +
                "RFF3TkRFNE5EVXlNbG9YRFRJNE1EUXdOREU1TVRVeU1sb3cKS2pFb01DWUdBMVVFQXd3ZlFXbHlWMkYw" +
                "WTJnZ1ZFeFRJRlJ5ZFhOMElFbHpjM1ZwYm1jZ1EyVnlkRENDQVNJdwpEUVlKS29aSWh2Y05BUUVCQlFB" +
                "RGdnRVBBRENDQVFvQ2dnRUJBTW9Wc2s5d28zNGsydm1ieTUrc3RmNVBlRE4vCmpPUEE0RThZWldWWVUy" +
                "WjR6bEZ1S0NUZmEwQVVQbnRyajhNYTg0S1o0WFNpWlJQNnZOeXdQSTB0aS81Umw2S2YKMTA3WUo3WU1H" +
                "dllnNjEvYW5TUnppYjdhSDdrTWdxWkZsd2c4WE82U2dOblZubm5zMklJbjBHU1JRZFlsZnUvNApCRC9E" +
                "dy8zU0E1MWliWkcyWUNucE1QSG94REd2L3FXRlNIc1lpWVl0UGx3QnVYMDZoT3RWRlhZdUFxRDFUWGRa" +
                "CmNOMzJORkRxSi83cHFHZ0tIMURXVTQzKzlnNjlDMDlBQW1pSksxTWY5clNLSGYvNHdVRnN4bHdPclBh" +
                "cGNrOTAKTUZ1ajVjeHk1SzI4VUNBbnNmZk51bEhEWHNMQ3ZPUWxWTDJ6K2FCQUoxODJBeHFVMkZHVFdP" +
                "aHk4WlVDQXdFQQpBYU9DQVZRd2dnRlFNQjBHQTFVZERnUVdCQlFyQ1NHcCtPYU5ZMHF5ckdHVTFMMWts" +
                "cHpJSERDQjhnWURWUjBmCkJJSHFNSUhuTUV5Z1NxQkloa1pvZEhSd09pOHZkbTEzWVdseWQyRjBZMmhq" +
                "Y213dWJXRnVZV2RsWkM1bGJuUnkKZFhOMExtTnZiUzlCU1VFdlZrMTNZWEpsUVdseWQyRjBZMmhTYjI5" +
                "MFEwRXVZM0pzTUlHV29JR1RvSUdRcElHTgpNSUdLTVFzd0NRWURWUVFHRXdKVlV6RVBNQTBHQTFVRUNo" +
                "TUdWazEzWVhKbE1SVXdFd1lEVlFRTEV3eEZWVU1nClUyVnlkbWxqWlhNeElqQWdCZ05WQkFzVEdVTmxj" +
                "blJwWm1sallYUnBiMjRnUVhWMGFHOXlhWFJwWlhNeElEQWUKQmdOVkJBTVRGMVpOZDJGeVpTQkJhWEpY" +
                "WVhSamFDQlNiMjkwSUVOQk1RMHdDd1lEVlFRREV3UkRVa3d4TUFzRwpBMVVkRHdRRUF3SUJCakFmQmdO" +
                "VkhTTUVHREFXZ0JRa0J0YmxjV0ZrU3gxZ2xLVGk5RkI1K1B1NXVEQU1CZ05WCkhSTUVCVEFEQVFIL01B" +
                "MEdDU3FHU0liM0RRRUJDd1VBQTRJQkFRQ0FzSW5UL1g0NzBBeEFGa0ROdVFrZjIydHgKa2NzWHJmUDNW" +
                "V096TFZldElrWUljTGlLa25wdURVNGg5L0lCNnBuemQxNFhWN1VvZ1k1NHZXUHFRVWtrRkJpQgpJWXlN" +
                "a21ZZXVTZS9OV0FBTDYybGxMWWZPS3RoL1BhWksvM20ra2RXUGhKYVh4UG1jZWtNcW1GVSs3VXhwOVdK" +
                "CkNQdm9UVnA4OXl1WjR1bVBad01uTTJnM3RQV3JLbjN6MW1CWm1DZnlnSlRmdHk2NXZEVjZHUHBldWpz" +
                "dUN5MEIKT0xtWWQ5Uk5obHEzdEJLd2Mwa0JYKzNjRjM1a0lYOU1ZWXRJNmdFTndKcUc1NGFSV0hNQnp0" +
                "VlVQRHpNcnh5ZwpINXJjdXZuNTVtY1IxYWluMGo5SUR2UjZlYlk0R0oxMjgxUW14NlBkamR1RDNCSlJR" +
                "Z25KaEM5L1NFd00KLS0tLS1FTkQgQ0VSVElGSUNBVEUtLS0tLQo="

        /** True when a fetch is already in progress.  */
        @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
        var fetchInProgress = false

        /** True after the first fetch attempt has already happened, used to decide whether to load from local shared preference. */
        @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
        var initialFetchDone = false
    }

    private val sourceName = "AWRemoteSource"
    /**
     * Every access goes through synchronized(listeners), and notifyListeners iterates a copy, so
     * callbacks run outside the lock.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    val listeners: HashSet<ConfigProvider.ConfigListener> = HashSet(1)
    /**
     * Default Json configuration, so a payload carrying keys that FeaturesConfigHolder does not
     * declare fails to decode with a SerializationException.
     */
    private val json = Json { }
    /**
     * Used only to log the last fetch time; a stored time of 0 (never fetched) is formatted as the
     * epoch in the device's default time zone.
     */
    private val dateFormat: SimpleDateFormat = SimpleDateFormat("MM-dd-yyyy HH:mm:ss.SSS", Locale.US)
    /**
     * Hashes of payloads saved while the SDK was not active; an empty string means nothing is
     * pending, and the state listener writes a non-blank value to preferences and resets it to
     * empty.
     */
    private var sdkConfigHash: String = ""
    private var appConfigHash: String = ""

    /**
     * Registration happens at construction, so hashes deferred by saveConfigs are flushed on the
     * first state change after the SDK becomes active.
     */
    init {
        // Once the SDK is active, persist pending payload hashes and re-validate the stored config
        val context = SDKContextHolder.getInstance()
        context.stateManager.registerListener(object : SDKContext.State.StateListener {
            override fun onStateChanged(state: SDKContext.State?) {
                // State changes are ignored until isSdkActive holds; after that, each state change
                // repeats the flush and the stored-config check, and the flush writes no hash
                // entries when both pending hashes are blank.
                if (isSdkActive()) {
                    val editor = getKoin().get<SDKContext>().consolePreferences.edit()
                    if (sdkConfigHash.isNotBlank()) {
                        editor.putString("features_config_payload_hash", sdkConfigHash)
                        sdkConfigHash = ""
                    }
                    if (appConfigHash.isNotBlank()) {
                        editor.putString("features_app_config_payload_hash", appConfigHash)
                        appConfigHash = ""
                    }
                    // apply updates the in-memory preferences before returning, so
                    // validateStoredConfig below already reads the hashes just written; running it
                    // before this point would see a stored payload without its hash and treat it
                    // as tampered.
                    editor.apply()
                    validateStoredConfig()
                }
            }
        })
    }

    /** Returns the base64 encoded SHA-256 hash of the given payload */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun hashPayload(payload: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val hashBytes = digest.digest(payload.toByteArray(Charsets.UTF_8))
        // Base64.DEFAULT adds a trailing line break; comparisons still match because both the
        // stored and the recomputed hash come from this method with the same flags.
        return Base64.encodeToString(hashBytes, Base64.DEFAULT)
    }

    override fun getConfigName(): String {
        return sourceName
    }

    /**
     * A null listener is ignored, and adding an equal listener twice keeps one entry because the
     * set drops duplicates.
     */
    override fun addListener(listener: ConfigProvider.ConfigListener?) {
        if (listener != null) {
            synchronized(listeners) {
                listeners.add(listener)
            }
        }
    }

    /**
     * Removing a listener that is not registered leaves the set unchanged.
     */
    fun removeListener(listener: ConfigProvider.ConfigListener) {
        synchronized(listeners) { listeners.remove(listener) }
    }

    // Triggered by the SDK state listener once the SDK is active.
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun validateStoredConfig() {
        LanriLorLog.debug(sourceTag, "Validating the config on SDK initialized")
        val preferences = getKoin().get<SDKContext>().consolePreferences
        val storedSDKPayload = preferences.getString("features_config_payload", null)
        val storedAppPayload = preferences.getString("features_app_config_payload", null)
        // Returns early only when both payloads are missing or empty; if just one is present, only
        // that one is checked below.
        if (storedSDKPayload.isNullOrEmpty() && storedAppPayload.isNullOrEmpty()) {
            LanriLorLog
                .debug(sourceTag, "Unable to fetch payload from preferences")
            return
        }
        val storedSDKHash = preferences.getString("features_config_payload_hash", null)
        val storedAppHash = preferences.getString("features_app_config_payload_hash", null)
        // A payload counts as mismatched when it is non-empty and its stored hash is absent or
        // differs from the recomputed one; for example a stored SDK payload with no
        // features_config_payload_hash entry gives null != hash, so the whole config is dropped. A
        // missing or empty payload never causes a mismatch on its own.
        val hashMisMatched = ((!storedSDKPayload.isNullOrEmpty() && storedSDKHash != hashPayload(storedSDKPayload)) || ((!storedAppPayload.isNullOrEmpty() && storedAppHash != hashPayload(storedAppPayload))))
        if (hashMisMatched) {
            LanriLorLog.debug(sourceTag, "Config is tampered, clear and re-fetch config")
            // Clearing also removes the fetch time, so the following refresh measures elapsed time
            // from 0 and normally goes to the network instead of reloading the cleared payloads.
            clearStoredConfig()
            refresh()
        }
    }

    override fun refresh() {
        // Locks on the instance so the time check, the fetch launch and the initialFetchDone
        // update of two refresh calls do not interleave; the network work itself runs later in a
        // coroutine outside this lock.
        synchronized(this) {
            val lastFetchedTimeStamp = getKoin().get<SDKContext>().consolePreferences
                .getLong("features_config_fetch_time", 0)
            val newTimeStamp = System.currentTimeMillis()
            LanriLorLog.info("AWRemoteSource", "Feature config last fetch time ${dateFormat.format(lastFetchedTimeStamp)}")
            // With a refresh interval of 3,600,000 and a last fetch 5,000,000 ms ago, 5,000,000 >
            // 3,600,000 so a remote fetch starts; at 1,000,000 ms ago the stored payloads are
            // replayed instead. A missing fetch time defaults to 0, making the difference the
            // current epoch time.
            val timeSinceLastFetch = newTimeStamp - lastFetchedTimeStamp
            // The cast throws ClassCastException if the SDK context is not an SdkSettingsPolicy;
            // refreshInterval is compared directly against the millisecond difference above.
            val loginCollector = getKoin().get<SDKContext>().context as SdkContextOperations.SdkSettingsPolicy
            if (timeSinceLastFetch > loginCollector.refreshInterval) {
                fetchFromRemote()
                // fetchFromRemote only launches the coroutine and returns, so on the first refresh
                // that goes to the network the stored payloads reach listeners right away and the
                // remote result follows later; on later fetch-triggering refreshes listeners hear
                // only from the remote result.
                if (!initialFetchDone) {
                    // Load the stored config once while the first remote fetch runs
                    loadStoredConfig()
                    initialFetchDone = true
                }
            } else {
                // Inside the interval, listeners receive the persisted payloads again even though
                // nothing was fetched.
                loadStoredConfig()
            }
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun clearStoredConfig() {
        // Removes both payloads, both hashes and the fetch time in one editor, so a later load or
        // validation sees none of them.
        val editor = getKoin().get<SDKContext>().consolePreferences.edit()
        editor.remove("features_config_payload")
        editor.remove("features_config_payload_hash")
        editor.remove("features_config_fetch_time")
        editor.remove("features_app_config_payload")
        editor.remove("features_app_config_payload_hash")
        editor.apply()
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun loadStoredConfig() {
        val sdkPayload = getKoin().get<SDKContext>().consolePreferences
            .getString("features_config_payload", null)
        val appPayload = getKoin().get<SDKContext>().consolePreferences
            .getString("features_app_config_payload", null)
        // Either payload alone is enough; parseAndStore skips whichever one is null or empty.
        if (sdkPayload.isNullOrEmpty() && appPayload.isNullOrEmpty()) {
            LanriLorLog.debug(sourceTag, "Unable to fetch payload from preferences")
            return
        }
        // Stored payloads were validated before saveConfigs wrote them; here they are only parsed,
        // and their hashes are checked separately by validateStoredConfig.
        parseAndStore(sdkPayload, appPayload)
        LanriLorLog.info(sourceTag, "successfully fetched and loaded payload from preferences")
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun fetchFromRemote(): Job? {
        // A second call while a fetch runs returns null instead of a Job, so callers cannot wait
        // on the running fetch through this return value.
        if (fetchInProgress) {
            return null
        }
        fetchInProgress = true

        // Parse the bundled root certificate used to validate the signed payloads from the server
        val trustedRoot = CertificateUtils.parseCertificate(Base64.decode(rootCertificate, Base64.DEFAULT))
            ?: run {
                // Clearing the flag here lets a later call try again instead of returning null at
                // the guard above.
                LanriLorLog.debug(sourceTag, "Unable to parse root cert, skip downloading config from server")
                fetchInProgress = false
                return null
            }

        // A new scope on the IO dispatcher is created per fetch; the returned Job is the only
        // handle for waiting on or cancelling it.
        val scope = CoroutineScope(Dispatchers.IO)

        return scope.launch {
            // The SDK source is awaited before the app source is requested, so the two calls run
            // one after the other; appConfig is null when no app source was supplied.
            val sdkConfigFromRemote = sdkRemoteConfigProvider.fetchRulesAsync().await()
            val appConfig   = appRemoteConfigProvider?.fetchRulesAsync()?.await()
            // Both results null or empty means there is nothing to validate; the flag is cleared
            // and listeners are not notified.
            if (sdkConfigFromRemote.isNullOrEmpty() && appConfig.isNullOrEmpty()) {
                LanriLorLog.debug(sourceTag, "signed payload of SDK and app is null from console, skip verifying config")
                fetchInProgress = false
            } else {
                // Each payload is validated on its own, so a rejected app payload still lets a
                // valid SDK payload through, and the reverse.
                val validatedSDKConfig =
                    validateRemotePayload(sdkRemoteConfigProvider, sdkConfigFromRemote, trustedRoot)

                val validatedAppConfig =
                    validateRemotePayload(appRemoteConfigProvider, appConfig, trustedRoot)

                // Listeners are notified only when at least one payload survives validation.
                if (validatedSDKConfig.isNullOrEmpty() && validatedAppConfig.isNullOrEmpty()) {
                    LanriLorLog.debug(
                        sourceTag,
                        "signed payload of SDK and App is null from console after validation, skip verifying config"
                    )
                    fetchInProgress = false
                } else {
                    LanriLorLog.debug(sourceTag, "Validated SDK Payload $validatedSDKConfig")
                    LanriLorLog.debug(sourceTag, "Validated App Payload $validatedAppConfig")
                    // Saving comes before parsing, so preferences hold the new payloads (and, when
                    // the SDK is active, their hashes) by the time listeners hear about them.
                    saveConfigs(validatedSDKConfig, validatedAppConfig)
                    // fetchInProgress is cleared only after every listener callback has returned.
                    parseAndStore(validatedSDKConfig, validatedAppConfig)
                    fetchInProgress = false
                    LanriLorLog.info(
                        sourceTag,
                        "successfully fetched and loaded payload from server"
                    )
                }
            }
        }
    }

    /**
     * The getter returns rootCertificateBase64 on each read, which fetchFromRemote decodes into
     * the trusted root.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    val rootCertificate: String
        get() = rootCertificateBase64

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun parseAndStore(validatedSDKConfig: String?, validatedAppConfig: String?) {
        // Filled SDK first, then app, so when both declare the same feature key the app entry
        // replaces the SDK one; e.g. SDK {a, b} and app {b, c} give a from the SDK, c from the app
        // and b from the app.
        val toPersist = HashMap<String, List<StateValueConfig>>()
        if (!validatedSDKConfig.isNullOrEmpty()) {
            try {
                val sdkConfigHolder = json.decodeFromString(FeaturesConfigHolder.serializer(), validatedSDKConfig)
                toPersist.putAll(sdkConfigHolder.features)
            } catch (ex: SerializationException) {
                LanriLorLog.error(sourceTag, "Exception while parsing sdk feature config", ex)
            }
        }
        if (!validatedAppConfig.isNullOrEmpty()) {
            try {
                val appConfigHolder = json.decodeFromString(FeaturesConfigHolder.serializer(), validatedAppConfig)
                toPersist.putAll(appConfigHolder.features)
            } catch (ex: SerializationException) {
                LanriLorLog.error(sourceTag, "Exception while parsing app feature config", ex)
            }
        }
        // Listeners are notified even when both payloads are empty or fail to parse, in which case
        // they receive a holder with no features.
        val newConfigHolder = FeaturesConfigHolder(toPersist)
        notifyListeners(newConfigHolder)
    }

    /**
     * Callbacks run on the thread that called this method: the IO dispatcher for remote results,
     * and the refresh or state-listener caller for stored ones.
     */
    fun notifyListeners(newConfigHolder: FeaturesConfigHolder) {
        // Listeners are iterated over a snapshot so they can add or remove themselves during the
        // callback. The copy itself is taken under the listeners lock.
        val listenersCopy = synchronized(listeners) { ArrayList(listeners) }
        for (listener in listenersCopy) {
            listener.onConfigChanged(newConfigHolder)
        }
    }

    /**
     * Persist the validated config payloads to SharedPreferences.
     *
     * If the SDK is not yet active (e.g. called during login), the hashes are kept in memory and written to disk by
     * the SDK state listener once the SDK is active. If the SDK is already active, the hashes are
     * persisted immediately.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun saveConfigs(
        validatedSDKConfig: String?,
        validatedAppConfig: String?
    ) {
        val prefs = getKoin().get<SDKContext>().consolePreferences
        val editor = prefs.edit()
        if (!validatedSDKConfig.isNullOrEmpty()) {
            try {
                // The decoded result is discarded; decoding only gates the write, so a payload
                // that does not parse is neither stored nor hashed while the other payload can
                // still be saved.
                json.decodeFromString(FeaturesConfigHolder.serializer(), validatedSDKConfig)
                editor.putString("features_config_payload", validatedSDKConfig)
                // When inactive, the payload is written now but its hash only in memory; until the
                // state listener flushes it, the stored payload has no matching stored hash.
                if (isSdkActive()) {
                    editor.putString("features_config_payload_hash", hashPayload(validatedSDKConfig))
                    sdkConfigHash = ""
                }else{
                    sdkConfigHash = hashPayload(validatedSDKConfig)
                }
            } catch (ex: SerializationException) {
                LanriLorLog.error(
                    sourceTag,
                    "Exception while parsing sdk feature config, so skip saving SDK config ",
                    ex
                )
            }
        }
        if (!validatedAppConfig.isNullOrEmpty()) {
            try {
                json.decodeFromString(FeaturesConfigHolder.serializer(), validatedAppConfig)
                editor.putString("features_app_config_payload", validatedAppConfig)
                if (isSdkActive()) {
                    editor.putString("features_app_config_payload_hash", hashPayload(validatedAppConfig))
                    appConfigHash = ""
                }else{
                    appConfigHash = hashPayload(validatedAppConfig)
                }
            } catch (ex: SerializationException) {
                LanriLorLog.error(
                    sourceTag,
                    "Exception while parsing app feature config, so skip saving app config ",
                    ex
                )
            }
        }
        // The fetch time is written even if neither payload was saved, which restarts the refresh
        // interval that refresh checks.
        editor.putLong("features_config_fetch_time", System.currentTimeMillis())
        editor.apply()
    }

    /**
     * Returns true when the SDK has left the idle state and its crypto provider is initialized.
     */
    private fun isSdkActive(): Boolean {
        // Both conditions are read on every call, so the two checks in saveConfigs can reach
        // different answers if the state changes in between.
        val context = getKoin().get<SDKContext>()
        return context.state !== SDKContext.State.IDLE && context.cryptoProvider.isInitialized
    }

    /**
     * Returns the content to persist, or null for a missing payload or a failed validation.
     */
    fun validateRemotePayload(remoteConfigProvider: ConfigSource?, sdkConfigFromRemote: String?, rootCert: X509Certificate): String? {
        if (sdkConfigFromRemote.isNullOrEmpty()) {
            return null
        }
        // A null or disabled source skips certificate validation, and the payload is returned
        // unchanged by the final return.
        if (remoteConfigProvider != null && remoteConfigProvider.isEnabled()) {
            val validator = getKoin().get<ConfigValidator>()
            val result = validator.validatePayload(
                sdkConfigFromRemote,
                featureModuleName,
                rootCert
            )
            // Success needs error code 0 and non-empty content; any other code, or empty content
            // with code 0, yields null.
            return if (result.errorCode == 0 && !result.content.isNullOrEmpty()) {
                result.content
            } else {
                LanriLorLog.debug(
                    sourceTag, "Unable to validate the payload from server " +
                            "with error ${result.errorCode}"
                )
                null
            }
        }
        return sdkConfigFromRemote
    }
}
