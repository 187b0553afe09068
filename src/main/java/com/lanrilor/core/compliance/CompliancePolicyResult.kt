package com.lanrilor.core.compliance

import com.lanrilor.core.compliance.policymodel.Policy

/**
 * Outcome of one compliance policy: the combined status of its rules and the reason text.
 */
data class CompliancePolicyResult(
    val status: ComplianceStatus,
    val policy: Policy,
    val reason: String?
)
