/*
 * Supplies Context helpers that tell which named process the code runs in by matching this process
 * id in the activity manager's running-process list.
 */
package com.lanrilor.app

import android.app.ActivityManager
import android.content.Context
import com.lanrilor.core.R

/**
 * Returns false when the activity manager or its list is unavailable, or when no names are given.
 */
fun Context.isInProcess(vararg processNames: String):Boolean {
    val pid= android.os.Process.myPid()
    val processInfos = (getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)
        ?.runningAppProcesses
    processInfos?.forEach {
        processNames.forEach { processName ->
            if (it.pid == pid && it.processName == processName) {
                return true
            }
        }
    }

    return false
}

// Isolated process uids fall in the app id range 99000..99999
private fun isIsolatedProcessUid(uid: Int): Boolean {
    // For example, uid 1099123 gives app id 99123, which falls in the range.
    val appId = uid % 100000
    return appId in 99000..99999
}

/**
 * Reads the expected process name from a string resource on each call.
 */
fun Context.isSessionTokenProcess(): Boolean = isInProcess(
    getString(
        R.string.session_data_process
    )
)
