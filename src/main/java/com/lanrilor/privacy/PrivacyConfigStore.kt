/*
 * Persists the privacy configuration, its hash and two web clip responses as JSON strings in a
 * PreferenceStore under fixed keys. Each property getter reads a string and parses it with a Moshi
 * adapter, returning null when nothing is stored under the key. Each setter serializes its value
 * and writes it back. updateConfig ties these together: it stores the hash, promotes any
 * downloaded web clip to accepted, sets the in-memory accepted flag, then saves the config.
 */
package com.lanrilor.privacy

import com.lanrilor.privacy.datamodels.PrivacyAPIResponse
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.lang.reflect.ParameterizedType
import java.util.ArrayList

@RuntimeMarker
class PrivacyConfigStore(preferenceProvider: PreferenceStore) {

    private val preferences: PreferenceStore = preferenceProvider

    /**
     * KotlinJsonAdapterFactory lets Moshi map Kotlin classes by reflection, and the collection
     * factory is paired with ArrayListFactory for ArrayList.
     */
    private val moshi: Moshi = Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .add(CollectionAdapterFactory(ArrayList::class.java, ArrayListFactory))
            .build()

    private val responseAdapter: JsonAdapter<PrivacyAPIResponse> =  moshi.adapter(PrivacyAPIResponse::class.java)
    private val configType: ParameterizedType = Types.newParameterizedType(AWPrivacyConfig::class.java, ArrayList::class.java)
    private val configAdapter: JsonAdapter<AWPrivacyConfig?> = moshi.adapter(configType)

    var privacyConfig: AWPrivacyConfig?
        get() {
        // A missing key yields null, but malformed stored JSON makes fromJson throw rather than
        // return null.
        val config: String? = preferences.getString("PRIVACY_CONFIG_ACCEPTED_CONFIGURATION", null)
        return if (config != null) {
            configAdapter.fromJson(config)
        } else {
            null
        }
    }

    set(value) {
        val config = configAdapter.toJson(value)
        preferences.putString("PRIVACY_CONFIG_ACCEPTED_CONFIGURATION", if (config == null) null else config)
    }

    var configDataHash: String?
        get() = preferences.getString("configdatahash", null)
        set(value) {
            preferences.putString("configdatahash", value)
        }

    /**
     * Held only in memory, unlike the other properties, so it starts as false for each new
     * instance.
     */
    var accepted: Boolean = false

    var webClipAccepted: PrivacyAPIResponse?
        get() {
            val webClip: String? = preferences.getString("PRIVACY_WEBCLIP_JSON_ACCEPTED", null)
            return if (webClip != null) {
                responseAdapter.fromJson(webClip)
            } else {
                null
            }
        }
        set(value) {
            val webClip = responseAdapter.toJson(value)
            preferences.putString("PRIVACY_WEBCLIP_JSON_ACCEPTED",
                if (webClip == null) null else webClip
            )
        }

    /**
     * Mirrors webClipAccepted under its own key, and updateConfig copies it into webClipAccepted.
     */
    var webClipLatestDownloaded: PrivacyAPIResponse? get() {
        val webClip: String? = preferences.getString("PRIVACY_WEBCLIP_JSON_LATEST_DOWNLOADED", null)
        return if (webClip != null) {
            responseAdapter.fromJson(webClip)
        } else {
            null
        }
    }

        set(value) {
        val webClip = responseAdapter.toJson(value)
            preferences.putString("PRIVACY_WEBCLIP_JSON_LATEST_DOWNLOADED",
                if (webClip == null) {
                    null
                } else {
                    webClip
                }
            )
        }




    fun updateConfig(privacyConfig: AWPrivacyConfig) {
            configDataHash = privacyConfig.getConfigHash()

            // To accept the latest downloaded webclip if one is available
            val latestDownloaded = webClipLatestDownloaded
            // A pending download is promoted and accepted is cleared; otherwise accepted is true
            // only for a non-null, non-empty deviceManagementTitle, so "" gives false.
            if (latestDownloaded != null) {
                webClipAccepted = latestDownloaded
                accepted = false
            } else {
                accepted = (privacyConfig.deviceManagementTitle?.isNotEmpty() == true)
            }
            // The config is written last, after the hash and web clip updates.
            this.privacyConfig = privacyConfig
        }

    }
