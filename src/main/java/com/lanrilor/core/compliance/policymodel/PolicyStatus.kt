/*
 * Holds one policy's compliance outcome, including which actions were taken, and builds one from a
 * CompliancePolicyResult. The factory records at most one action set with one action, and only for
 * a non-compliant result. Equality compares status, uuid, action sets and modified date, while the
 * hash uses only the first three.
 */
package com.lanrilor.core.compliance.policymodel

import com.lanrilor.core.compliance.CompliancePolicyResult
import com.lanrilor.core.compliance.ComplianceStatus
import com.squareup.moshi.JsonClass
import java.util.Date

@JsonClass(generateAdapter = true)
data class PolicyStatus(
    val compliance_status: ComplianceStatus,
    val policy_modified_on: Date,
    val policy_name: String,
    val policy_uuid: String,
    val action_sets: List<ActionSetTaken>,
    val reason_for_action: String? = null) {

    // policy_name and reason_for_action take no part in equality
    override fun equals(other: Any?): Boolean {
        // The as? cast makes a null or non-PolicyStatus argument compare unequal instead of
        // throwing.
        val status = other as? PolicyStatus
        return status != null && status.compliance_status == compliance_status
                && status.policy_uuid == policy_uuid && status.action_sets == action_sets
                && status.policy_modified_on == policy_modified_on
    }

    /**
     * policy_modified_on is left out, so statuses that differ only by date share a hash, which
     * still agrees with equals.
     */
    override fun hashCode(): Int =
        (compliance_status.hashCode() * 31 + policy_uuid.hashCode()) * 31 + action_sets.hashCode()

    companion object {
        // An action is recorded only if the status is NON_COMPLIANT and the first action set has a
        // first action whose type isn't UNKNOWN. The list then holds that one set, stamped with
        // the current time, and that one action. Otherwise the list is empty. A null or blank
        // reason becomes null.
        fun getPolicyStatusFromResult(result: CompliancePolicyResult): PolicyStatus =
            PolicyStatus(
                result.status,
                result.policy.last_updated_on,
                result.policy.name,
                result.policy.policy_uuid,
                if (result.policy.action_sets.isNotEmpty() && result.policy.action_sets[0].actions.isNotEmpty()
                    && result.status == ComplianceStatus.NON_COMPLIANT && result.policy.action_sets[0].actions[0].action_type != ActionType.UNKNOWN)
                        listOf(ActionSetTaken(result.policy.action_sets[0].action_set_uuid, Date(), listOf(
                            ActionTaken(result.policy.action_sets[0].actions[0].action_uuid, result.policy.action_sets[0].actions[0].action_type)
                        )))
                else emptyList(),
                if (result.reason?.isNotBlank() == true) result.reason
                else null
            )
    }
}
