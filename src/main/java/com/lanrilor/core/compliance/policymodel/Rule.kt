/*
 * Describes one compliance rule and maps its rule_type string to a ComplianceTask built from the
 * rule itself. Unknown types give null, and so does the inactivity type while its feature flag is
 * off. Callers must therefore handle the case where a rule has no task.
 */
package com.lanrilor.core.compliance.policymodel

import com.lanrilor.core.compliance.ComplianceManager
import com.lanrilor.core.compliance.ComplianceTask
import com.lanrilor.core.compliance.policy.AppInactivityComplianceTask
import com.lanrilor.core.compliance.policy.AppVersionComplianceTask
import com.lanrilor.core.compliance.policy.OsVersionTask
import com.lanrilor.core.compliance.policy.SecurityPatchTask
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Rule(
    val rule_uuid: String,
    val rule_type: String,
    val operator_type: Operators,
    val rule_values: List<RuleValue>?) {

    /**
     * The match on rule_type is exact and case-sensitive, and each factory receives this whole
     * rule. The feature flag is read on every call, so changing it affects later calls.
     */
    fun getComplianceTask(): ComplianceTask? =
        when(rule_type) {
            "ApplicationVersionSdk"                 -> AppVersionComplianceTask.Factory.createFromRule(this)
            "DeviceOsVersionSdk"                    -> OsVersionTask.fromRule(this)
            "SecurityPatchDateSdk"                  -> SecurityPatchTask.fromRule(this)
            "ApplicationInactivitySdk"              -> {
                // inactivity checks run only when the feature flag is on
                if (ComplianceManager.config.isFeatureEnabled("EnableInactivityComplianceFeature"))
                    AppInactivityComplianceTask.Factory.createFromRule(this)
                else null
            }
            else -> null
        }
}
