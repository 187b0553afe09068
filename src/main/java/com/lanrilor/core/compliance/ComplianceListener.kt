package com.lanrilor.core.compliance

import androidx.annotation.MainThread

/**
 * Results arrive on the main thread because ComplianceManager posts them through a main-looper
 * Handler.
 */
interface ComplianceListener {
    /**
     * Callback that is regularly informed of results of any compliance evaluations in the SDK
     * @param taskResultList: list of results reported by the SDK
     */
    @MainThread
    fun onComplianceResults(taskResultList: List<ComplianceTaskResult>)
}
