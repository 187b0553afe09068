package com.lanrilor.core.compliance

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import org.koin.core.KoinComponent
import org.koin.core.get

/**
 * Work queued by InactivityScheduler under INACTIVE_WORK_NAME: when the inactivity timeout has
 * passed, the cached compliance policy is applied again so its inactivity task is re-evaluated.
 */
class InactiveComplianceWorker(context: Context, params: WorkerParameters) : Worker(context, params), KoinComponent {

    override fun doWork(): Result {
        get<ComplianceSettingsHelper>().applyCachedSettings()
        return Result.success()
    }
}
