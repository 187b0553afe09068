/*
 * A single shared compliance task limits how long the device may stay offline under a policy set
 * through withOfflinePolicy, and asks to be run again later through delayMillis. runTask first
 * clears the pending delay. When the network is connected it resets the recorded disconnect time.
 * When offline, it blocks if offline use is not allowed, passes if the limit is zero, and
 * otherwise records when the disconnection started and sets a delay equal to the time left. At
 * initialization the object registers as a NetworkStateMonitor listener, so each network change
 * runs it again through ComplianceManager. With no policy set, runTask always returns success.
 */
package com.lanrilor.core.compliance.policy

import android.annotation.SuppressLint
import com.lanrilor.core.compliance.ComplianceAction
import com.lanrilor.core.compliance.ComplianceLogger
import com.lanrilor.core.compliance.ComplianceManager
import com.lanrilor.core.compliance.ComplianceStatus
import com.lanrilor.core.compliance.ComplianceTaskResult
import com.lanrilor.core.compliance.DelayedComplianceTask
import com.lanrilor.core.compliance.NetworkStateMonitor
import com.lanrilor.core.compliance.ResourceIds

@SuppressLint("StaticFieldLeak")
object OfflineAccessTask : DelayedComplianceTask(), NetworkStateMonitor.NetworkListener {

    private var TASK_NAME = "OfflineAccessTask"
    /**
     * Set by onDelayed and read back as delayMillis; it stays zero after a run unless an offline
     * branch sets a new delay.
     */
    private var pendingDelayMillis: Long = 0
    /**
     * Shared by every caller of this singleton and replaced on each withOfflinePolicy call.
     */
    private var offlinePolicy : OfflineAccessPolicy? = null

    @JvmStatic
    fun withOfflinePolicy(offlinePolicy: OfflineAccessPolicy): OfflineAccessTask {
        this.offlinePolicy = offlinePolicy
        return this
    }

    override val taskName: String
        get() = TASK_NAME

    abstract class OfflineAccessPolicy {
        abstract val offlineAllowed : Boolean
        abstract val offlineLimit : Long
        /**
         * Epoch milliseconds of the first offline run seen; 0 means no disconnection is being
         * timed, and runTask writes both values.
         */
        abstract var disconnectTime : Long
    }

    override fun runTask(): ComplianceTaskResult {
        // Resets the delay from the previous run so that connected, blocked or zero-limit outcomes
        // do not leave a stale reschedule.
        onDelayed(0)
        offlinePolicy?.let {
            if (NetworkStateMonitor.isConnected()) {
                it.disconnectTime = 0
                cancelPending()
            } else {
                if (!it.offlineAllowed) {
                    return ComplianceTaskResult(ComplianceStatus.NON_COMPLIANT, context.getString(ResourceIds.StringIds.awsdk_login_connectivity_required), taskName, ComplianceAction.BLOCK)
                } else {
                    if(it.offlineLimit == 0L) {
                        return provideSuccessResult()
                    }
                    // First offline run: the full limit is scheduled, e.g. a limit of 60000 means
                    // a rerun in 60 s.
                    if(it.disconnectTime == 0L) {
                        onDelayed(it.offlineLimit)
                        it.disconnectTime = System.currentTimeMillis()
                    } else {
                        cancelPending()
                        val now  = System.currentTimeMillis()
                        // Example: disconnected at 1000 with limit 60000; at now=31000 the elapsed
                        // 30000 is under the limit, so the next delay is 60000+1000-31000=30000;
                        // at now=61000 the elapsed 60000 reaches the limit and the task blocks.
                        if(now - it.disconnectTime >= it.offlineLimit) {
                            ComplianceLogger.logWarning(taskName, "Offline limit exceeded")
                            return ComplianceTaskResult(ComplianceStatus.NON_COMPLIANT, context.getString(ResourceIds.StringIds.awsdk_login_dialog_max_offline_period_done), taskName, ComplianceAction.BLOCK)
                        } else {
                            onDelayed(it.offlineLimit + it.disconnectTime - now)
                        }
                    }
                }
            }
        }
        return provideSuccessResult()
    }

    /**
     * The value is the delay before the next run, in ms.
     */
    override val delayMillis: Long
        get() = pendingDelayMillis

    override fun onDelayed(durationMs: Long) {
        pendingDelayMillis = durationMs
    }

    override fun onNetworkStateChanged(isNetworkConnected: Boolean) {
        // Runs again on both connect and disconnect, so the timer is reset or started without
        // waiting for the delay.
        ComplianceManager.executeTask(this, ComplianceManager.appLifecycleDelegate)
    }

    init {
        NetworkStateMonitor.addListener(this)
    }
}
