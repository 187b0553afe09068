/*
 * Runnable that starts the work-hours manager from Koin only when the SDK data model reports a
 * logged-in user.
 */
package com.lanrilor.wha

import app.workhours.access.WorkHoursManager
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel
import com.lanrilor.util.LanriLorLog
import org.koin.java.KoinJavaComponent

/**
 * A task implementation to start the work hours evaluation
 * @see Runnable
 */
class WorkHourAccessTask : Runnable {
    override fun run() {
        if (KoinJavaComponent.get(SDKDataModel::class.java).isLoggedIn) {
            KoinJavaComponent.get(WorkHoursManager::class.java).start()
        }
        // Runs on every call, even when nothing was started.
        LanriLorLog.log(TAG, "launched WorkHoursController")
    }

    companion object {
        private const val TAG = "WorkHourAccessRecurringTask"
    }
}
