/*
 * Fetches compliance settings from the server, applies them, and keeps the last payload in console
 * preferences so it can be applied again offline or while the SDK is idle. A fetch goes through
 * the injected fetcher, and its callback applies restrictions, then hands the payload to
 * ComplianceManager, then caches it. A HandlerScheduler drives repeated fetches, and its timeout
 * calls back into the fetch. Every path checks whether the SDK is idle: restrictions are skipped
 * while idle, and the unsecured cached copy is used instead of the secured one.
 */
package com.lanrilor.core.compliance

import android.content.SharedPreferences
import android.text.TextUtils
import com.lanrilor.app.ComponentMarker
import com.lanrilor.core.compliance.policy.CompromisedProtectionTask
import com.lanrilor.core.compliance.policy.EnrollmentStatusTask
import com.lanrilor.core.compliance.policy.OfflineAccessTask
import com.lanrilor.login.scheduler.HandlerScheduler
import com.lanrilor.sdk.configuration.ComplianceSettingsMessage
import com.lanrilor.sdk.context.SDKContext
import com.lanrilor.util.LanriLorLog
import org.koin.core.KoinComponent
import kotlin.math.abs

private const val TAG = "AWComplianceHelper"

/**
 * Helper classs used to make Compliance settings calls.
 */
@ComponentMarker
class ComplianceSettingsHelper : KoinComponent, HandlerScheduler.TimeoutListener {

    /**
     * Twelve hours in milliseconds: 12 * 60 * 60 * 1000 = 43,200,000.
     */
    private val fetchIntervalMs = 12 * 60 * 60 * 1000
    /**
     * The scheduler is given this helper as its listener, so each timeout runs onTimeout and
     * starts a new fetch.
     */
    private val settingsScheduler: HandlerScheduler = HandlerScheduler(this)

    /**
     * Resolved from Koin on every access, so each read sees the current SDK context and state.
     */
    private val sdkContext
        get() = getKoin().get<SDKContext>()

    /**
     * Re-read through sdkContext on each access, so it follows whatever console preferences the
     * context currently holds.
     */
    private val preferences: SharedPreferences
        get() = sdkContext.consolePreferences

    /**
     * True once more than twelve hours have passed since the time stored under
     * compliance_report_time. A missing key reads as 0, which counts as due.
     */
    private val isFetchDue
        get() = (System.currentTimeMillis() - preferences.getLong("compliance_report_time", 0)) > fetchIntervalMs

    /**
     * Callback issued by [settingsScheduler]
     */
    override fun onTimeout() {
        fetchComplianceSettingsAndExecute()
    }

    /**
     * Apply cached compliance policy: the unsecured copy while the SDK is idle, else the secured copy
     */
    fun applyCachedSettings() {
        // While idle, only the unsecured copy is read; otherwise the secured copy is read.
        val sdkState = sdkContext.state
        val prefKey = if (sdkState == SDKContext.State.IDLE) {
            "complianceSettings_Unsecured"
        } else {
            "complianceSettings"
        }
        val policies = preferences.getString(prefKey, "")
        // A missing or empty entry clears compliance through the util ComplianceManager rather
        // than applying a policy.
        if (!TextUtils.isEmpty(policies)) {
            ComplianceManager.handlePolicyPayload(policies!!, getKoin().get(), isFetchDue)
        } else {
            com.lanrilor.util.ComplianceManager.clearCompliance()
        }
    }

    /**
     * Apply AWRestriction policy settings
     */
    fun applyRestrictions() {
        // Nothing runs while idle, which is also why reapplyCompliance only applies cached
        // settings in that state.
        if (sdkContext.state == SDKContext.State.IDLE) {
            return
        }

        LanriLorLog.debug(TAG, "Executing restrictions" )

        val restrictionPolicies = AWRestrictionPolicies
        // The offline and compromised tasks run only when a policy exists, while the enrollment
        // status task at the end runs on every non-idle call.
        restrictionPolicies.getOfflineAccessPolicy()?.let { policy ->
            ComplianceManager.executeTask(OfflineAccessTask.withOfflinePolicy(policy), getKoin().get())
        }

        restrictionPolicies.getCompromisedPolicy()?.let { policy ->
            ComplianceManager.executeTask(CompromisedProtectionTask(policy), getKoin().get<AppLifecycleDelegate>())
        }

        ComplianceManager.executeTask(EnrollmentStatusTask(), getKoin().get<AppLifecycleDelegate>())
    }

    /**
     * Reapply compliance policies saved locally
     */
    fun reapplyCompliance() {
        // Cached settings are applied before restrictions.
        applyCachedSettings()
        applyRestrictions()
    }

    /**
     * Fetch compliance settings. Listener is notified when complete.
     */
    @JvmOverloads
    fun fetchComplianceSettingsAndExecute(callback: ((Boolean) -> Unit)? = null) {
        // Cancel any other in-flight work
        if (settingsScheduler.hasPending()) {
            // Restarting happens before the idle check, so a pending timer is reset even when the
            // method then returns without fetching.
            settingsScheduler.restart(true)
        }

        val sdkState = sdkContext.state
        if (sdkState == SDKContext.State.IDLE) {
            return
        }

        LanriLorLog.info(TAG, "Fetch compliance settings initiated")
        val complianceFetcher: ComplianceSettingsMessage.ComplianceFetcher = getKoin().get()
        // The fetch time written inside the callback is stored on every response, failed ones
        // included, so scheduleFetch treats a failed attempt as recent.
        complianceFetcher.fetch(true) { compliancePayload, isSuccess ->
            run {
                LanriLorLog.info(TAG, "fetch compliance settings completed")

                // We got a response, update the fetch time time
                preferences.edit()
                    .putLong("compliance_settings_fetch_time", System.currentTimeMillis())
                    .apply()

                // The state is checked again because the SDK may have become idle while the
                // request was in flight.
                if (isSuccess && sdkContext.state != SDKContext.State.IDLE) {
                    applyRestrictions()

                    // A blank payload removes both cached copies, so a later applyCachedSettings
                    // also clears compliance instead of applying an old policy.
                    if (compliancePayload.isBlank()) {
                        LanriLorLog.info(TAG, "Compliance payload is empty")
                        com.lanrilor.util.ComplianceManager.clearCompliance()
                        preferences.edit().remove("complianceSettings").apply()
                        preferences.edit().remove("complianceSettings_Unsecured").apply()
                    } else {
                        try {
                            // The payload is cached only after this call returns without a
                            // ComplianceException, so a rejected payload never overwrites the
                            // stored copies. On success the same text is stored under both keys.
                            ComplianceManager.handlePolicyPayload(
                                    compliancePayload,
                                    getKoin().get(),
                                    forceReport = true)

                            preferences.edit().putString("complianceSettings", compliancePayload).apply()
                            preferences.edit().putString("complianceSettings_Unsecured", compliancePayload).apply()
                        } catch (e: ComplianceException) {
                            // The callback still receives true after this fallback, because the
                            // fetch itself succeeded.
                            LanriLorLog.error(TAG, "Bad compliance policy received", e)
                            // Just use any settings we already have
                            applyCachedSettings()
                        }
                    }

                    callback?.invoke(true)
                } else {
                    // If the fetch is unsuccessful or the SDK is idle just reapply
                    // our previous compliance settings
                    reapplyCompliance()
                    // Receives isSuccess, so a successful fetch that finds the SDK idle still
                    // reports true, after only the cached settings have been reapplied.
                    callback?.invoke(isSuccess)
                }
            }
        }
    }

    /**
     * Schedule a compliance settings fetch. Returns `true` when the last fetch is older than
     * the interval and the fetch is started immediately.
     */
    fun scheduleFetch(timeIntervalInMs: Long): Boolean {
        LanriLorLog.info(TAG, "Scheduling compliance settings fetch for interval: $timeIntervalInMs")

        // The absolute difference also treats a stored time in the future as overdue. For example,
        // with an interval of 3,600,000 and a last fetch two hours ago, 7,200,000 > 3,600,000, so
        // the fetch starts immediately and the method returns true. A missing key reads as 0, so
        // the first call always starts immediately.
        return if (abs(System.currentTimeMillis()
                        - preferences.getLong("compliance_settings_fetch_time", 0)) > timeIntervalInMs) {
            settingsScheduler.startImmediate(timeIntervalInMs)
            true
        } else {
            settingsScheduler.startDelayed(timeIntervalInMs)
            false
        }
    }

}
