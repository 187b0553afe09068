package com.lanrilor.wha

import com.lanrilor.hubservices.HubServicesAdministrator
import com.lanrilor.util.LanriLorLog
import com.lanrilor.wha.workingstatus.Status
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
 * Supplies the work-hour access library with the profile kept in the console preferences and
 * with the worker's clock-in state from the working-status hub service.
 */
class WorkerProviderImpl : WorkHoursAccessProvider {

    override fun fetchWorkerSchedule(): WorkHourSettings? = ConfigStorageImpl().getProfileData()

    override fun fetchWorkerPolicy(): WorkHourSettings? = ConfigStorageImpl().getProfileData()

    override fun fetchWorkerCurrentState(force: Boolean): WorkerState {
        val workingStatus = workingStatusService().getWorkingStatus(force)
        LanriLorLog.debug(TAG, "working status ${workingStatus.status}")
        return WorkerState(
            when (workingStatus.status) {
                Status.WORKING -> WorkerState.Status.WORKING
                Status.NOT_WORKING -> WorkerState.Status.NOT_WORKING
                Status.UNKNOWN -> WorkerState.Status.UNKNOWN
            }
        )
    }

    /**
     * The working-status service registered with the hub services administrator, which hands it
     * the connected hub client; registered on first use.
     */
    private fun workingStatusService(): WorkingStatusService {
        val administrator = KoinJavaComponent.get(HubServicesAdministrator::class.java)
        return administrator.getService(WorkingStatusService.SERVICE_ID) as? WorkingStatusService
            ?: KoinJavaComponent.get(WorkingStatusService::class.java).also { administrator.registerService(it) }
    }
}
