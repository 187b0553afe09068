package com.lanrilor.core.compliance.policymodel

import com.lanrilor.core.compliance.ComplianceManager
import com.lanrilor.core.compliance.ComplianceStatus
import java.util.Date

/**
 * bundle_id defaults to the app's own package name and throws if ComplianceManager.appContext is
 * still null when no value is passed.
 */
data class ApplicationStatus(
    val policy_samples: List<PolicyStatus>? = null,
    val bundle_id: String = ComplianceManager.appContext!!.packageName,
    val compliance_evaluation_time: Date = Date(),
    var compliance_sample_type: SampleType = SampleType.CURRENT,
    val status_reason: String? = null
) {
    /**
     * Computed once at construction from policy_samples, so it does not track a later change to
     * compliance_sample_type.
     */
    val application_compliance_status: ComplianceStatus = getComplianceStatus()

    //returns non-compliant if any policy is non-compliant, otherwise compliant if atleast one policy is compliant
    //(with exception if some are unknown), otherwise unknown
    private fun getComplianceStatus(): ComplianceStatus {
        var policyStatuses = 0
        var applicationComplianceStatus = ComplianceStatus.UNKNOWN
        policy_samples?.let {
            it.forEach {
                // Status values are OR-ed as bit flags, so the result records which statuses
                // occurred at least once, not how many.
                policyStatuses = policyStatuses or it.compliance_status.value
            }
            applicationComplianceStatus = ComplianceStatus.NON_COMPLIANT
            // Kotlin infix "and" binds looser than "<=", so this reads as policyStatuses and
            // (value <= 0) only if precedence is taken literally; the comparison is applied first.
            if (policyStatuses and applicationComplianceStatus.value <= 0) {
                applicationComplianceStatus = ComplianceStatus.COMPLIANT
                if (policyStatuses and applicationComplianceStatus.value > 0) {
                    // A COMPLIANT flag together with an UNKNOWN flag downgrades the result to
                    // COMPLIANT_WITH_EXCEPTION.
                    if (policyStatuses and ComplianceStatus.UNKNOWN.value > 0) {
                        applicationComplianceStatus =
                            ComplianceStatus.COMPLIANT_WITH_EXCEPTION
                    }
                } else applicationComplianceStatus = ComplianceStatus.UNKNOWN
            }
        }
        // A null policy_samples list leaves the result UNKNOWN, and an empty list does the same.
        return applicationComplianceStatus
    }
}
