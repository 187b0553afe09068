package com.lanrilor.core.security.cdd

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.annotation.WorkerThread
import com.lanrilor.core.LanriLorDevice
import com.lanrilor.util.LanriLorLog
import org.koin.java.KoinJavaComponent

/**
 * Handles device compromise detection and notifies the registered caller(s) with the results.
 */
object DeviceCompromiseManager {
    private const val TAG = "DCDManager"
    private var checkInProgress: Boolean = false
    private val callbacks = mutableListOf<CompromiseDetectionListener>()
    private val mainHandler = Handler(Looper.getMainLooper())

    // Rules payload endpoints for staging and production
    private const val STAGING_RULES_URL =
        "https://api.staging.rules.example/api/v1/sdk/compliance/rules/STAGING_RULES_ID"
    private const val PRODUCTION_RULES_URL =
        "https://api.rules.example/api/v1/sdk/compliance/rules/PRODUCTION_RULES_ID"
    private const val SDK_APP = "com.sample.airwatchsdk"

    /**
     * Configuration options for using CDD
     *
     * @param payloadUrl Specify a different Rules payload URL
     * @param cacheDisabled Disables caching of the rules payload
     */
    data class Config(
        val payloadUrl: String =
            PRODUCTION_RULES_URL,
        val cacheDisabled: Boolean = false,
        val trustCachedDisabled: Boolean = false
    )

    /**
     * Starts with production defaults; only withConfig replaces it.
     */
    private var mConfig = Config()
    fun getConfig(): Config {
        return mConfig
    }

    /**
     * Notifies registered listener about:
     * - detection result
     * - detection error
     */
    private val engineCallbacks = EngineCallbacks(
        getConfig(),
        object : CompromiseDetectionListener {
            override fun onDetectionError(errorCode: ErrorCode) {
                synchronized(callbacks) {
                    // Results are posted to the main thread, so listeners always run there
                    // regardless of which thread the engine reports on.
                    mainHandler.post(object : Runnable {
                        override fun run() {
                            // Clearing on delivery makes each registration one-shot; a listener
                            // must register again to get a later result.
                            val pending = synchronized(callbacks) {
                                callbacks.toList().also { callbacks.clear() }
                            }
                            for (callback in pending) {
                                callback.onDetectionError(errorCode)
                            }
                        }
                    })
                }
            }

            // Every listener queued during the check receives the same result, including those
            // added while it was running.
            override fun onDetectionCompleted(rulesId:String, checksResult: Map<String, Boolean>,
                               errorCode: ErrorCode, failedReasonCodes: List<Int>) {
                synchronized(callbacks) {
                    mainHandler.post(object : Runnable {
                        override fun run() {
                            val pending = synchronized(callbacks) {
                                callbacks.toList().also { callbacks.clear() }
                            }
                            for (callback in pending) {
                                callback.onDetectionCompleted(rulesId, checksResult,
                                    errorCode, failedReasonCodes)
                            }
                        }
                    })
                }
            }
        }
    )

    /**
     * Matches by prefix, so any package whose name begins with SDK_APP qualifies.
     */
    private fun isSampleApp(): Boolean {
        // check package name to determine if debug configurations are allowed.
        return packageName.startsWith(SDK_APP)
    }

    private val packageName: String
        get() = KoinJavaComponent.get<Context>(Context::class.java).packageName

    /**
     * The listener is queued before the in-progress check, so a caller arriving mid-check still
     * gets that check's result instead of starting another.
     */
    @WorkerThread
    fun checkDeviceCompromised(context: Context,
                               callback: CompromiseDetectionListener) {
        synchronized(callbacks) {
            callbacks.add(callback)
        }
        // While a check is running, later callers only add their listener and rely on the pending
        // result.
        if (checkInProgress) {
            return
        }
        checkInProgress = true
        LanriLorDevice.isDeviceCompromised(context, engineCallbacks)
        // The flag is cleared as soon as the engine call returns.
        checkInProgress = false
    }

    /**
     * Use different configuration for debugging purposes. The config is only applied for the
     * sample app; otherwise the default config is used.
     *
     */
    fun withConfig(config: Config?): DeviceCompromiseManager {
        LanriLorLog.debug(TAG, "withDebugConfig() called with [$config]")
        // check package name to determine if debug configurations are allowed.
        mConfig = if (config == null || !isSampleApp()) {
            Config()
        } else {
            config
        }
        // push the new config to the engine callbacks
        engineCallbacks.overwriteConfig(mConfig)
        LanriLorLog.debug(TAG, "Config has been updated: $mConfig")
        // Returns the object itself so calls can be chained, e.g.
        // withConfig(c).checkDeviceCompromised(...).
        return DeviceCompromiseManager
    }

    /**
     * Represents data sent to the caller for the detection result
     */
    data class DCDResult(
        var checksResult: Map<String, Boolean> = emptyMap(),
        var failedReasonCodes: List<Int> = emptyList()
    )
}
