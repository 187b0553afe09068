package com.lanrilor.core.compliance

import android.content.Context
import androidx.annotation.WorkerThread
import java.util.concurrent.Callable

/**
 * Base class for compliance tasks; subclasses implement [runTask], which [call] wraps with state checks and logging.
 */
abstract class ComplianceTask : Callable<ComplianceTaskResult> {

    private val tag = "ComplianceTask"

    protected val context: Context = ComplianceManager.appContext!!

    protected val scheduler = ComplianceManager.config.complianceAppDelegate

    protected val fallbackResult: ComplianceTaskResult? = null

    // XXX set this to prevent the computation from being done
    var result: ComplianceTaskResult? = null

    abstract val taskName: String

    /*
     * This method lets you indicate that the task is safe to run in the background.
     */
    protected open fun canRunInBackground(): Boolean = false

    /**
     * Builds a compliant result for this task
     */
    protected fun provideSuccessResult(uiString: String? = null): ComplianceTaskResult {
        return ComplianceTaskResult(
            status = ComplianceStatus.COMPLIANT,
            uiString = uiString,
            complianceTaskName = taskName,
            failureAction = null
        )
    }

    override fun call(): ComplianceTaskResult {

        // A result set beforehand short-circuits the task, skipping the state check and runTask.
        if (result != null) {
            // XXX a result set beforehand is returned without running the task
            return result!!
        }

        // Outside the foreground, tasks that have not opted into background runs report UNKNOWN
        // instead of running.
        return if (!ComplianceManager.appLifecycleDelegate.isAppInForeground && !canRunInBackground()) {
            ComplianceTaskResult(
                status = ComplianceStatus.UNKNOWN,
                uiString = "App not in correct state to run task",
                complianceTaskName = taskName,
                failureAction = null
            )
        } else {
            ComplianceLogger.logDebug(tag, "Compliance task: $taskName starting")
            // XXX run the task on behalf of our subclass
            runTask()
        }
    }

    /**
     * All task sub classes override this method instead of call
     *
     * call wraps this method with some logging and checks
     *
     */
    @WorkerThread
    protected abstract fun runTask(): ComplianceTaskResult
}
