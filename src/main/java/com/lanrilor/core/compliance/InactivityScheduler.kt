/*
 * Schedules one delayed InactiveComplianceWorker through WorkManager under a single unique work
 * name. Each setTimeout replaces any pending request, so only the latest timeout takes effect, and
 * cancel removes it.
 */
package com.lanrilor.core.compliance

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

internal class InactivityScheduler(private val context: Context) : ComplianceAppDelegate {

    override fun setTimeout(timeout: Long, timeoutUnit: TimeUnit) {

        // A zero or negative timeout throws IllegalArgumentException.
        require(timeout > 0)

        val request = OneTimeWorkRequestBuilder<InactiveComplianceWorker>()
            .setInitialDelay(timeout, timeoutUnit)
            .build()

        WorkManager.getInstance(context).enqueueUniqueWork(
            "InactiveComplianceWork",
            ExistingWorkPolicy.REPLACE,
            request)
    }

    override fun cancel() {
        WorkManager.getInstance(context).cancelUniqueWork("InactiveComplianceWork")
    }
}
