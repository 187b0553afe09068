/*
 * Links the app to the core compliance manager of the same name. It builds the compliance
 * configuration, clears stored compliance and the scheduled inactivity work, and turns stored
 * non-compliant results into a full wipe or an app-data wipe. Dependencies come from Koin, and the
 * Koin Context must also be a ConfigurationProvider. While it is registered, every results
 * callback runs handleWipeActions.
 */
package com.lanrilor.util

import android.content.Context
import androidx.work.WorkManager
import com.lanrilor.core.compliance.ComplianceAction
import com.lanrilor.core.compliance.ComplianceAppDelegate
import com.lanrilor.core.compliance.ComplianceConfig
import com.lanrilor.core.compliance.ComplianceListener
import com.lanrilor.core.compliance.ComplianceResultStore
import com.lanrilor.core.compliance.ComplianceStatus
import com.lanrilor.core.compliance.ComplianceStore
import com.lanrilor.core.compliance.ComplianceTaskResult
import com.lanrilor.sdk.configuration.ConfigurationProvider
import com.lanrilor.sdk.context.awsdkcontext.login.UnEnrollHandler
import com.lanrilor.sdk.shareddevice.ClearReasonCode
import org.koin.core.KoinComponent
import org.koin.core.get
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.parameter.parametersOf

private const val TAG = "AWSDKCompliance"

object ComplianceManager : KoinComponent, ComplianceListener {

    @JvmStatic
    fun clearCompliance() {
        Logger.debug(TAG, "Clearing compliance")
        com.lanrilor.core.compliance.ComplianceManager.clearAll()
        // Also cancels the unique "InactiveComplianceWork" job, so no pending inactivity check
        // runs after clearing.
        WorkManager.getInstance(get<Context>())
            .cancelUniqueWork("InactiveComplianceWork")
    }

    @JvmStatic
    fun configureInactivityCompliance() {
        val context = get<Context>()
        val provider = context as ConfigurationProvider
        // A missing flags map, a missing key or a non-Boolean value all leave the feature on; only
        // an explicit false turns it off.
        val isFeatureEnabled =
            provider.flags?.get("enableInactiveCompliance") as? Boolean ?: true

        val config = ComplianceConfig.ComplianceConfigBuilder()
            .putFeature("EnableInactivityComplianceFeature", isFeatureEnabled)
            .setDelegate(get<ComplianceAppDelegate>())
            .setComplianceStore(get<ComplianceStore>())
            .build()

        // Room needs the Context to be an ConfigurationProvider; any other type throws
        // ClassCastException in the cast above.
        com.lanrilor.core.compliance.ComplianceManager.initialize(context, config)
    }

    @JvmStatic
    fun handleWipeActions(): Boolean {
        // Set to false only when no wipe applies, so the return value tells callers whether a wipe
        // was started.
        var isUnenrolling = true
        // WIPE is checked first, so when both actions have results the full wipe wins. In both
        // parameter sets the first value is null, and the third is false for WIPE and true for
        // WIPE_APP_DATA.
        val unenrollType: ParametersDefinition? = when {
            ComplianceResultStore.getNonCompliantResults(
                ComplianceAction.WIPE
            ).isNotEmpty() -> {
                Logger.debug(TAG, "Device unenrolling because of WIPE action")
                val nonCompliantParameters: ParametersDefinition =
                    { parametersOf(null, ClearReasonCode.NON_COMPLIANT, false) }
                nonCompliantParameters
            }

            ComplianceResultStore.getNonCompliantResults(
                ComplianceAction.WIPE_APP_DATA
            ).isNotEmpty() -> {
                Logger.debug(TAG, "Wiping App data because of WIPE APP action")
                // The clear reason is resolved only when the handler is created
                val wipeAppDataParameters: ParametersDefinition =
                    { parametersOf(null, resolveClearReason(), true) }
                wipeAppDataParameters
            }

            else -> {
                isUnenrolling = false
                null
            }
        }
        unenrollType?.let {
            get<UnEnrollHandler>(parameters = it).wipe()
        }
        return isUnenrolling
    }

    @JvmStatic
    fun registerComplianceListener() {
        com.lanrilor.core.compliance.ComplianceManager.addListener(this)
    }

    @JvmStatic
    fun unregisterComplianceListener() {
        com.lanrilor.core.compliance.ComplianceManager.removeListener(this)
    }

    /**
     * The list passed in is ignored; the decision comes from what ComplianceResultStore holds.
     */
    override fun onComplianceResults(taskResultList: List<ComplianceTaskResult>) {
        handleWipeActions()
    }

    /**
     * If the inactivity task failed with WIPE_APP_DATA, the reason is APP_INACTIVITY; any other
     * cause of an app-data wipe is reported as NON_COMPLIANT.
     */
    private fun resolveClearReason(): ClearReasonCode {
        return when {
            isAppInactive() -> {
                ClearReasonCode.APP_INACTIVITY
            }

            else -> {
                ClearReasonCode.NON_COMPLIANT
            }
        }
    }

    private fun isAppInactive(): Boolean {
        val inactiveTask = ComplianceResultStore.getResultByTaskName(
            "AndroidApplicationInactivityPolicy"
        )
        // All three conditions must hold, so an inactivity failure whose action is WIPE does not
        // count as inactive.
        return inactiveTask != null && inactiveTask.status == ComplianceStatus.NON_COMPLIANT
                && ComplianceAction.WIPE_APP_DATA == inactiveTask.failureAction
    }
}
