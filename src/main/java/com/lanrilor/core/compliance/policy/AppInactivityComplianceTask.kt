/*
 * Checks whether the app has stayed in the background longer than an inactivity limit, and
 * schedules its own next run for when that limit would expire. With a null policy, runTask reports
 * compliant and leaves the scheduler alone. In the foreground it resets the scheduler to the full
 * timeout. In the background it measures the time since appLifecycleDelegate.elapsedMillis. Then
 * it either cancels the scheduler and reports non-compliant, or sets the next run to the time that
 * remains. The Factory builds the task from a Rule's name and value entries.
 */
package com.lanrilor.core.compliance.policy

import com.lanrilor.core.compliance.ComplianceLogger
import com.lanrilor.core.compliance.ComplianceManager
import com.lanrilor.core.compliance.ComplianceStatus
import com.lanrilor.core.compliance.ComplianceTask
import com.lanrilor.core.compliance.ComplianceTaskResult
import com.lanrilor.core.compliance.ResourceIds
import com.lanrilor.core.compliance.policymodel.Rule
import java.util.concurrent.TimeUnit

class AppInactivityComplianceTask(
    private val appInactivityPolicy: AppInactivePolicy?
) : ComplianceTask() {

    data class AppInactivePolicy(val timeout: Int, val timeoutUnit: TimeUnit)

    override val taskName = "AppInactivityComplianceTask"

    override fun canRunInBackground(): Boolean = true

    override fun runTask(): ComplianceTaskResult {
        // A null policy skips the whole block and falls through to the compliant result at the
        // end.
        appInactivityPolicy?.run {
            if (ComplianceManager.appLifecycleDelegate.isAppInForeground) {
                // The Application is in foreground, so considered active
                ComplianceLogger.logDebug(taskName, "App in foreground. Application considered active")
                scheduler!!.setTimeout(timeout.toLong(), timeoutUnit) // Reset the scheduler
            } else {
                // The Application is in background
                ComplianceLogger.logDebug(taskName, "App in background. Application considered inactive")
                // Example: a 3-day timeout gives 259,200,000 ms.
                val inactiveTimeout = timeoutUnit.toMillis(timeout.toLong())
                val currentMillis = System.currentTimeMillis()
                val elapsedTime =
                    currentMillis - ComplianceManager.appLifecycleDelegate.elapsedMillis
                // The check is strictly greater, so an elapsed time exactly equal to the limit
                // still counts as compliant.
                if (elapsedTime > inactiveTimeout) {
                    ComplianceLogger.logDebug(taskName, "Inactive timeout exceeded. App non-compliant")
                    scheduler!!.cancel()
                    return ComplianceTaskResult(
                        ComplianceStatus.NON_COMPLIANT,
                        context.getString(ResourceIds.StringIds.inactivity_compliance_desc)
                            .format(": ${timeoutUnit.toDays(timeout.toLong())}"),
                        taskName, null
                    )
                } else {
                    // This is the time left before the limit. With the 3-day limit, elapsedMillis
                    // 100,000,000 and now 200,000,000, the result is 259,200,000 + 100,000,000 −
                    // 200,000,000 = 159,200,000 ms.
                    val newRuntimeInterval =
                        (inactiveTimeout + ComplianceManager.appLifecycleDelegate.elapsedMillis)
                            - currentMillis
                    ComplianceLogger.logDebug(
                        taskName, "Inactive timeout not exceeded. Application considered compliant." +
                            " Next interval: ${newRuntimeInterval / 1000} seconds"
                    )
                    scheduler!!.setTimeout(newRuntimeInterval, TimeUnit.MILLISECONDS)
                }
            }
        }
        // This is reached with no policy, in the foreground, and in the background before the
        // limit; only the exceeded case returns early.
        return ComplianceTaskResult(ComplianceStatus.COMPLIANT, null, taskName, null)
    }

    companion object Factory {
        /**
         * If any ApplicationID entry names a different package, the task gets a null policy and so
         * always reports compliant. A missing ApplicationID does not stop the build.
         */
        fun createFromRule(rule: Rule): AppInactivityComplianceTask? {
            var applicationId: String? = null
            var applicationInactivityDays: String? = null
            rule.rule_values?.forEach {
                if (it.name == "ApplicationID") {
                    applicationId = it.value
                    if (applicationId != ComplianceManager.appContext!!.packageName) {
                        return@createFromRule AppInactivityComplianceTask(null)
                    }
                }
            }
            // If several ApplicationInactivityDays entries exist, the last one wins.
            rule.rule_values?.forEach {
                if (it.name == "ApplicationInactivityDays") {
                    applicationInactivityDays = it.value
                }
            }

            // With no days entry the factory returns null. A non-numeric value makes toInt throw
            // NumberFormatException.
            return applicationInactivityDays?.let {
                val appInactivePolicy =
                    AppInactivePolicy(it.toInt(), TimeUnit.DAYS)
                AppInactivityComplianceTask(appInactivePolicy)
            }
        }
    }
}
