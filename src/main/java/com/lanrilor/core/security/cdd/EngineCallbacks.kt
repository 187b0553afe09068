/*
 * Implements the storage, network, platform and result callbacks of compromise detection, backed
 * by SharedPreferences, CddNetworkMessage and the listener. Rules come from the server through
 * fetchRulesFromServer or from preferences through retrieveRulesFromStorage, and are saved
 * Base64-encoded. Most methods first check whether the SDK is IDLE and then return an empty or
 * error result without touching preferences or Koin. The config flags cacheDisabled and
 * trustCachedDisabled gate the rules cache and the verification cache separately. Results reach
 * the listener through compromisedDeviceDetectionCompleted or
 * failedToCompleteCompromisedDeviceDetection.
 */
package com.lanrilor.core.security.cdd

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Process
import com.lanrilor.core.security.cdd.DeviceCompromiseManager.Config
import com.lanrilor.core.security.cdd.model.PlatformDetails
import com.lanrilor.core.security.cdd.model.RulesFromServer
import com.lanrilor.core.security.cdd.model.RulesFromStorage
import com.lanrilor.core.security.cdd.model.ServerResponseModel
import com.lanrilor.sdk.context.SDKContext
import com.lanrilor.sdk.context.SDKContextHolder
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel
import com.lanrilor.util.LanriLorLog
import com.lanrilor.util.decodeBase64ToBytes
import com.lanrilor.util.toBase64
import com.google.gson.GsonBuilder
import org.koin.java.KoinJavaComponent
import java.net.MalformedURLException

/**
 * storeRulesPayload writes both keys in one edit, and retrieveRulesFromStorage reads them back.
 */
const val PAYLOAD_KEY = "DynamicCDDPayload"
const val PAYLOAD_SIGNATURE_KEY = "DynamicCDDPayloadSignature"
private const val TAG = "DynamicCDD"
/**
 * Prefixed to the caller's key so each verification payload gets its own entry; key "abc" is
 * stored under "DynCDDVerification-abc".
 */
private const val VERIFICATION_KEY_PREFIX = "DynCDDVerification-"

class EngineCallbacks(config: Config, val listener: CompromiseDetectionListener) {

    private val gson = GsonBuilder().create()
    /**
     * A var so overwriteConfig can replace it; later calls then use the new URL and cache flags.
     */
    private var config = config

    private fun getContext(): Context {
        return getSdkContext().context
    }

    private fun getSdkContext(): SDKContext {
        return SDKContextHolder.getInstance()
    }

    private fun getSharedPreferences(): SharedPreferences {
        return getSdkContext().consolePreferences
    }

    internal fun overwriteConfig(config: Config) {
        LanriLorLog.info(TAG, "overwriteConfig() calledwith [$config]")
        this.config = config
    }

    @Throws(MalformedURLException::class)
    fun fetchRulesFromServer(): RulesFromServer {
        if (SDKContextHolder.getInstance().state == SDKContext.State.IDLE) {
            LanriLorLog.info(TAG, "fetchRulesFromServer() called - SDK is IDLE")
            return RulesFromServer(
                null,
                0,
                0,
                0,
                ErrorCode.ENGINE_PAYLOAD_UNAVAILABLE_FROM_SERVER.code
            )
        }
        val message = CddNetworkMessage(config.payloadUrl)
        message.send()
        // The IDLE, parse-failure and no-script paths all return a null payload, zeros and the
        // same error code.
        return if (message.scriptReceived) {
            val dynCompromiseResponseModel: ServerResponseModel

            try {
                dynCompromiseResponseModel =
                    gson.fromJson(message.responseScript, ServerResponseModel::class.java)
                // Timestamps are integer-divided by 1000, so 5500 becomes 5. Any exception here,
                // such as malformed JSON or missing fields, falls to the catch.
                RulesFromServer(
                    dynCompromiseResponseModel.data.rules.payload,
                    dynCompromiseResponseModel.data.rules.payloadVersion.toInt(),
                    dynCompromiseResponseModel.data.createdAt / 1000,
                    dynCompromiseResponseModel.data.modifiedAt / 1000,
                    ErrorCode.SUCCESS.code
                )
            } catch (e: Exception) {
                LanriLorLog.error(TAG, "Unable to parse received rules from server", e)

                RulesFromServer(
                    null,
                    0,
                    0,
                    0,
                    ErrorCode.ENGINE_PAYLOAD_UNAVAILABLE_FROM_SERVER.code
                )
            }
        } else {
            LanriLorLog.warn(TAG, "Rules fetch from server failed")
            RulesFromServer(
                null,
                0,
                0,
                0,
                ErrorCode.ENGINE_PAYLOAD_UNAVAILABLE_FROM_SERVER.code
            )
        }
    }

    /**
     * Returns null when the SDK is IDLE, when trusting the cache is disabled or when no entry
     * exists under the prefixed key. Otherwise it decodes the stored Base64 text back to bytes.
     */
    fun loadStoredRulesVerificationPayload(key: String): ByteArray? {
        if (SDKContextHolder.getInstance().state == SDKContext.State.IDLE
            || config.trustCachedDisabled
        ) {
            return null
        }
        val encodedPayload = getSharedPreferences().getString(
            VERIFICATION_KEY_PREFIX + key,
            null
        )
        return if (encodedPayload != null) encodedPayload.decodeBase64ToBytes() else null
    }

    /**
     * When IDLE, the group and server fields are empty, so SDKDataModel is fetched from Koin only
     * after the SDK has left that state.
     */
    fun retrievePlatformDetails(context: Context): PlatformDetails {
        val pid = Process.myPid().toString()
        val appVersion = "21.5.1"

        if (SDKContextHolder.getInstance().state == SDKContext.State.IDLE) {
            return PlatformDetails(
                "Android", Build.VERSION.SDK_INT.toString(),
                context.getPackageName(),
                appVersion, pid,
                Build.MANUFACTURER, Build.MODEL,
                "", ""
            )
        }

        val dataModel: SDKDataModel = KoinJavaComponent.get(SDKDataModel::class.java)
        return PlatformDetails(
            "Android", Build.VERSION.SDK_INT.toString(),
            context.packageName,
            appVersion,
            pid,
            Build.MANUFACTURER,
            Build.MODEL,
            dataModel.groupId, dataModel.serverUrl
        )
    }

    /**
     * Once storage is read, the error code is the literal 0 even if both preferences are absent,
     * so callers must null-check the payload and signature.
     */
    fun retrieveRulesFromStorage(): RulesFromStorage {
        if (config.cacheDisabled || SDKContextHolder.getInstance().state == SDKContext.State.IDLE) {
            return RulesFromStorage(
                null,
                null,
                ErrorCode.ENGINE_PAYLOAD_UNAVAILABLE_IN_STORAGE.code
            )
        }

        val encodedStoredRules = getSharedPreferences().getString(
            PAYLOAD_KEY,
            null
        )
        return RulesFromStorage(
            if (encodedStoredRules != null) encodedStoredRules.decodeBase64ToBytes() else null,
            getSharedPreferences().getString(PAYLOAD_SIGNATURE_KEY, null),
            0
        )
    }

    /**
     * apply commits asynchronously, so true means the edit was queued. False means caching is off
     * or the SDK is IDLE.
     */
    fun storeRulesPayload(payload: ByteArray, payloadSignature: String): Boolean {
        if (config.cacheDisabled || SDKContextHolder.getInstance().state == SDKContext.State.IDLE) {
            return false
        }
        getSharedPreferences().edit()
            .putString(PAYLOAD_KEY, payload.toBase64())
            .putString(PAYLOAD_SIGNATURE_KEY, payloadSignature)
            .apply()
        return true
    }

    /**
     * Returns an ErrorCode's numeric code rather than a Boolean.
     */
    fun storeRulesVerificationPayload(key: String, payload: ByteArray): Int {
        return if (SDKContextHolder.getInstance().state == SDKContext.State.IDLE
            || config.trustCachedDisabled
        ) {
            ErrorCode.ERROR_VERIFICATION_PAYLOAD_STORE.code
        } else {
            getSharedPreferences().edit()
                .putString(
                    VERIFICATION_KEY_PREFIX + key,
                    payload.toBase64()
                )
                .apply()
            ErrorCode.SUCCESS.code
        }
    }

    fun compromisedDeviceDetectionCompleted(
        rulesId: String,
        checksResult: Map<String, Boolean>,
        code: Int,
        failedReasonCodes: List<Int>
    ) {
        // Formats each check as "id : result" on its own line, so a map {root=true} logs "root :
        // true".
        val formattedResult =
            checksResult.map { "${it.key} : ${it.value}" }
                .joinToString("\n")

        LanriLorLog.debug(TAG, "Dynamic compromise detection is a success for rulesId: $rulesId!")
        LanriLorLog.info(TAG, "Results: \n$formattedResult")

        // code must match an ErrorCode that findByCode knows, or !! throws NullPointerException
        // before the listener runs.
        listener.onDetectionCompleted(
            rulesId,
            checksResult,
            ErrorCode.findByCode(code)!!,
            failedReasonCodes
        )
    }

    fun failedToCompleteCompromisedDeviceDetection(code: Int) {
        LanriLorLog.warn(
            TAG,
            "Failed to complete compromised detection. Error code: " + ErrorCode.findByCode(
                code
            )?.name
        )
        // The log above uses ?. and prints null for an unknown code, but this !! then throws
        // instead of notifying the listener.
        listener.onDetectionError(ErrorCode.findByCode(code)!!)
    }
}
