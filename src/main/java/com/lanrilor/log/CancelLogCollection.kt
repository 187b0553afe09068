/*
 * A WorkManager coroutine worker that finishes the pending log collection request through
 * SDKLogManager, then reports success.
 */
package com.lanrilor.log

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.lanrilor.util.LanriLorLog

class CancelLogCollection(val context: Context, val params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        LanriLorLog.debug("RollingLogManager", "Cancelling Log Collection")
        SDKLogManager.finishPendingRequest(context)
        return Result.success()
    }
}
