/*
 * Decides whether the app should be blocked under a work-hours policy and shows or dismisses a
 * block screen to match. checkPolicyCriteria fetches the worker policy on a main-thread scope. It
 * sends clock-in policies to a worker-state check and schedule policies to the profile repository,
 * then passes the resulting action to updateBlockUi. A disabled, missing or unrecognised policy
 * falls back to ALLOW with an UNKNOWN policy type. Dismissing the block UI re-runs the check with
 * force set, while refresh only reloads the repository profile and never touches the UI.
 */
package app.workhours.access

import app.async.coroutines.CoroutineRunner
import app.workhours.cache.WorkHourCache
import com.vmware.ws1.wha.model.Actions
import com.vmware.ws1.wha.model.WorkHourAccessAction
import com.vmware.ws1.wha.model.WorkHourSettings
import com.vmware.ws1.wha.ui.BlockUI
import com.vmware.ws1.wha.ui.BlockingHost
import com.vmware.ws1.wha.worker.WorkHourPolicyType
import com.vmware.ws1.wha.worker.WorkHoursAccessPolicyRepository
import com.vmware.ws1.wha.worker.WorkHoursAccessProvider
import com.vmware.ws1.wha.worker.WorkHoursAccessResolver
import com.vmware.ws1.wha.worker.WorkerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WorkHoursAccessController internal constructor(
    private val workHoursAccessProvider: WorkHoursAccessProvider,
    private val uiProvider: BlockingHost,
    configStorage: WorkHourCache
) {
    private val job = Job()
    /**
     * Launched coroutines run on the main dispatcher, so updateBlockUi reaches the UI from the
     * main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main + job)
    /**
     * This one listener is attached to whichever block UI is shown, so every dismissal triggers a
     * new check.
     */
    val uiCallback = BlockUiListener()
    private var policyRepository = WorkHoursAccessPolicyRepository(
        workHoursAccessProvider,
        configStorage
    )

    private fun isProfileEnabled(workHourProfile: WorkHourSettings?): Boolean {
        // A null profile or configuration counts as disabled, which leaves the caller's default of
        // ALLOW in place.
        return workHourProfile?.configuration?.isEnabled ?: false
    }

    private fun updateBlockUi(
        accessStatus: Actions,
        workHourPolicyType: WorkHourPolicyType
    ) {
        // While the app is in the background nothing is shown or dismissed, so an earlier block
        // screen stays as it was.
        if (uiProvider.isAppInForeground()) {
            // The host's custom UI takes priority. If it and UiHolder.uiOrNull are both null,
            // every branch below does nothing.
            val ui = uiProvider.getCustomBlockUI() ?: UiHolder.uiOrNull
            ui?.apply { setBlockUICallback(uiCallback) }
            when (accessStatus.appAccess) {
                WorkHourAccessAction.BLOCK -> ui?.showBlock(workHourPolicyType)
                WorkHourAccessAction.ALLOW -> ui?.dismiss()
                WorkHourAccessAction.UNKNOWN -> ui?.dismiss()
                else -> { // do nothing
                }
            }
        }
    }

    private suspend fun checkClockInAccess(force: Boolean): Actions =
        checkWorkingStatus(force)
            .let {
                // Only NOT_WORKING blocks access; any other worker status allows it.
                if (it.status == WorkerState.Status.NOT_WORKING) {
                    Actions(WorkHourAccessAction.BLOCK)
                } else {
                    Actions(WorkHourAccessAction.ALLOW)
                }
            }

    fun checkPolicyCriteria(force: Boolean = false) {
        scope.launch {
            val workHourProfile = workHoursAccessProvider.fetchWorkerPolicy()
            var accessStatus: Actions? = null
            var workHourPolicyType = WorkHourPolicyType.UNKNOWN
            if (isProfileEnabled(workHourProfile)) {
                when (workHourProfile?.configuration?.policyType) {
                    WorkHourPolicyType.CLOCK_IN -> {
                        workHourPolicyType = WorkHourPolicyType.CLOCK_IN
                        accessStatus = checkClockInAccess(force)
                    }
                    WorkHourPolicyType.SCHEDULE -> {
                        workHourPolicyType = WorkHourPolicyType.SCHEDULE
                        accessStatus = checkScheduleAccess()
                    }
                    else -> { // do nothing
                    }
                }
            }
            // For example, an enabled schedule policy with no stored profile yields ALLOW with
            // type SCHEDULE, which dismisses any block UI.
            updateBlockUi(accessStatus ?: Actions(WorkHourAccessAction.ALLOW), workHourPolicyType)
        }
    }

    private suspend fun checkScheduleAccess(): Actions {
        val workHourProfile = policyRepository.getWorkHourAccessProfile()
        val accessStatus = if (workHourProfile != null) {
            WorkHoursAccessResolver().resolveAccessAction(workHourProfile)
        } else {
            null
        }
        // A missing profile and a null resolver result both become ALLOW.
        return accessStatus ?: Actions(WorkHourAccessAction.ALLOW)
    }

    private suspend fun checkWorkingStatus(force: Boolean): WorkerState {
        // The state fetch runs off the main thread, and force is passed through unchanged.
        return withContext(Dispatchers.IO + Job()) {
            workHoursAccessProvider.fetchWorkerCurrentState(force)
        }
    }

    fun refresh() {
        scope.launch {
            CoroutineRunner.runOn(Dispatchers.IO) {
                policyRepository.refreshProfile()
            }
        }
    }

    inner class BlockUiListener : BlockUI.BlockUICallback {
        override fun onDismiss() {
            // The check is forced here, so a dismissed block screen is re-evaluated against the
            // current worker state.
            checkPolicyCriteria(true)
        }
    }
}
