package com.lanrilor.wha

import com.lanrilor.util.LanriLorLog
import com.lanrilor.wha.workingstatus.WorkingStatusService
import com.vmware.ws1.wha.model.WorkHourSettings
import com.vmware.ws1.wha.worker.WorkHoursAccessProvider
import com.vmware.ws1.wha.worker.WorkerState
import org.koin.java.KoinJavaComponent

/**
 * Log tag for this file.
 */
private const val TAG = "WorkerProviderImpl"

/**
 * Supplies the work-hour access library with the console's work-hour profile (kept in the console
 * preferences under "workHourAccessProfile") and the worker's state from the working-status
 * service.
 */
class WorkerProviderImpl : WorkHoursAccessProvider {

    override fun fetchWorkerSchedule(): WorkHourSettings? = ConfigStorageImpl().getProfileData()

    override fun fetchWorkerPolicy(): WorkHourSettings? = fetchWorkerSchedule()

    override fun fetchWorkerCurrentState(force: Boolean): WorkerState {
        val status = KoinJavaComponent.get(WorkingStatusService::class.java).getWorkingStatus(force).status
        LanriLorLog.debug(TAG, "fetchWorkerCurrentState($force): $status")
        return WorkerState(WorkerState.Status.valueOf(status.name))
    }
}
