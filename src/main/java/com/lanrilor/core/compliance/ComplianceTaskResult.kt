package com.lanrilor.core.compliance

/**
 * Outcome of one compliance task: its status, the message shown to the user, the task name, the
 * action to take on failure and any further detail (an error text or a clear reason code).
 */
data class ComplianceTaskResult(
    val status: ComplianceStatus,
    val uiString: String?,
    val complianceTaskName: String,
    val failureAction: ComplianceAction?,
    val payload: Any? = null
)
