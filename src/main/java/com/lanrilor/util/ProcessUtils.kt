package com.lanrilor.util

import android.os.Build
import android.os.Process

internal object ProcessUtils {
    /**
     * Custom utility method that determines if the current process is running in isolated mode
     */
    @JvmStatic
    fun isProcessIsolated(): Boolean {
        var isolated: Boolean
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            isolated = Process.isIsolated()
        } else {
            // pre-P: check whether the per-user app id falls into the isolated process range
            val appId: Int = Process.myUid() % 100000
            isolated = appId >= 99000 && appId <= 99999
        }
        return isolated
    }
}
