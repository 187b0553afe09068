package com.lanrilor.core.compliance

import android.app.Activity

/**
 * Sends the compliance reports queued on the device when a screen asks for it, the way the
 * reporter sends them when the network comes back.
 */
class ComplianceReportDispatcher(private val reporter: ComplianceReporter) {

    fun dispatch(activity: Activity?) {
        reporter.onNetworkStateChanged(NetworkStateMonitor.isConnected())
    }
}
