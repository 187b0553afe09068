/*
 * Fetches feature rules from a remote endpoint on the IO dispatcher and hands back only the rules
 * payload as a string. fetchConfig sends a network message to the override URL, or to the default
 * one when no override is set, and parses the JSON reply with Gson. It builds a
 * FeatureConfigFromServer from the payload, its version and the creation and modification times
 * divided by 1000. A parse exception or a failed send yields an empty result with a null payload
 * and zeros.
 */
package com.lanrilor.feature.remote

import androidx.annotation.VisibleForTesting
import com.lanrilor.app.ComponentMarker
import com.lanrilor.core.security.cdd.CddNetworkMessage
import com.lanrilor.feature.models.FeatureConfigFromServer
import com.lanrilor.feature.models.FeaturesConfigModel
import com.lanrilor.util.LanriLorLog
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.Dispatchers

@ComponentMarker
class RemoteConfigProvider() : ConfigSource {
    private val enabled: Boolean = true

    private val gson: Gson = GsonBuilder().create()

    /**
     * An override made only of spaces is still returned, because isNotEmpty counts whitespace;
     * fetchConfig then treats it as blank and skips the request.
     */
    val url: String
        get() {
            if (overrideUrl.isNotEmpty()) {
                return overrideUrl
            }
            return defaultUrl
        }

    /**
     * Assigning a non-empty value redirects later fetches; leaving it empty falls back to
     * defaultUrl.
     */
    var overrideUrl: String = ""

    override fun isEnabled(): Boolean = enabled

    override fun fetchRulesAsync(): Deferred<String?> {
        // Fetches the config in a new coroutine scope and yields only its rules payload
        return CoroutineScope(Dispatchers.IO).async {
            val result = fetchConfig()
            return@async result.rulesPayload
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun fetchConfig(): FeatureConfigFromServer {
        // A blank URL returns the empty result without sending anything.
        if (url.isBlank()) {
            LanriLorLog.debug(logTag, "Unabl fetch config, as url is empty")
            return FeatureConfigFromServer(null, 0, 0L, 0L)
        }
        val msg = CddNetworkMessage(url)
        msg.send()
        var remoteRulesFromServer: FeatureConfigFromServer
        if (msg.scriptReceived) {
            try {
                // Any exception thrown while parsing or while reading the nested fields is caught
                // below and turned into the empty result.
                val rulesResponse: FeaturesConfigModel = gson.fromJson(msg.responseScript, FeaturesConfigModel::class.java)
                val payload = rulesResponse.data.rules.payload
                val version = rulesResponse.data.rules.payloadVersion.toInt()
                // Integer division drops the remainder, so 1700000000123 becomes 1700000000.
                val createdAt = rulesResponse.data.createdAt/1000
                val modifiedAt = rulesResponse.data.modifiedAt/1000
                remoteRulesFromServer = FeatureConfigFromServer(
                    payload,
                    version,
                    createdAt,
                    modifiedAt
                )
            } catch (jpe: Exception) {
                LanriLorLog.error(logTag, "Unable to parse received rules from server", jpe)
                remoteRulesFromServer = FeatureConfigFromServer(null, 0, 0L, 0L)
            }
        } else {
            LanriLorLog.info(logTag, "Rules fetch from server failed")
            remoteRulesFromServer = FeatureConfigFromServer(null, 0, 0L, 0L)
        }
        return remoteRulesFromServer
    }

    companion object {
        private const val logTag = "SDKRemoteConfigProvider"
        private const val stagingUrl = "https://staging.rules.example/api/v1/sdk/compliance/rules/STAGING_RULES_ID"
        private const val defaultUrl = "https://rules.example/api/v1/sdk/compliance/rules/RULES_ID"
    }
}
