/*
 * Checks the device's security patch date against a date taken from a rule. fromRule parses the
 * SecurityPatchVersionDate value through ComplianceDates into a policy. runTask reads the patch
 * level from Build.VERSION.SECURITY_PATCH on API 23 and later, or from a system property below
 * that, and parses it as yyyy-MM-dd. IS_BEFORE is the only operator evaluated. A blank device
 * patch level is non-compliant, and an unrecognized operator or a missing policy gives UNKNOWN.
 */
package com.lanrilor.core.compliance.policy

import android.os.Build
import com.lanrilor.core.compliance.ComplianceAction
import com.lanrilor.core.compliance.ComplianceDates
import com.lanrilor.core.compliance.ComplianceLogger
import com.lanrilor.core.compliance.ComplianceStatus
import com.lanrilor.core.compliance.ComplianceTask
import com.lanrilor.core.compliance.ComplianceTaskResult
import com.lanrilor.core.compliance.ResourceIds
import com.lanrilor.core.compliance.policymodel.Operators
import com.lanrilor.core.compliance.policymodel.Rule
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SecurityPatchTask(private val securityPatchPolicy : SecurityPatchPolicy?) : ComplianceTask() {

    /**
     * System property key read only on releases below API 23.
     */
    private val propertyName = "ro.build.version.security_patch"

    override val taskName = "SecurityPatch"

    override fun runTask(): ComplianceTaskResult {

        return securityPatchPolicy?.let {
            val deviceSecurityPatch = if(Build.VERSION.SDK_INT >= 23) {
                Build.VERSION.SECURITY_PATCH
            } else {
                // The property may be absent, in which case the value is null and is handled
                // below as an empty patch level.
                System.getProperties().get(propertyName) as String?
            }
            val patchDate = securityPatchPolicy.patchDate
            val operator = securityPatchPolicy.versionOperator
            if (!deviceSecurityPatch.isNullOrBlank()) {
                // SimpleDateFormat.parse throws ParseException when the text does not begin with a
                // date in this pattern.
                val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                val deviceDate = sdf.parse(deviceSecurityPatch)
                val message = context.getString(ResourceIds.StringIds.compliance_security_patch_msg)
                    .format(sdf.format(deviceDate), operator.value, sdf.format(patchDate))

                when (operator) {
                    // Passes when the device patch is on or after the policy date: policy
                    // 2023-05-01 with device 2023-06-05 or 2023-05-01 succeeds, and device
                    // 2023-04-01 is non-compliant.
                    Operators.IS_BEFORE -> if (!patchDate.after(deviceDate))
                            provideSuccessResult(message) else ComplianceTaskResult(ComplianceStatus.NON_COMPLIANT, message, taskName, securityPatchPolicy.failureAction)
                    else -> ComplianceTaskResult(ComplianceStatus.UNKNOWN, message, taskName, null, "Security patch operator is not recognized")
                }
            } else {
                ComplianceLogger.logDebug(taskName, "Device patch level is empty.")
                ComplianceTaskResult(ComplianceStatus.NON_COMPLIANT,
                    context.getString(ResourceIds.StringIds.awsdk_non_compliance_error_msg_security_patch), taskName, securityPatchPolicy.failureAction)
            }
        } ?: ComplianceTaskResult(ComplianceStatus.UNKNOWN, null, taskName, null, "Security patch data cannot be found in the rule") .also {
            ComplianceLogger.logError(taskName, "securityPatch policy is null")
        }
    }

    companion object {
        fun fromRule(rule: Rule): SecurityPatchTask {
            var patchDate : Date? = null
            // If several values carry this name, the last parsed date wins; if none does, the
            // policy is null.
            rule.rule_values?.forEach {
                if (it.name == "SecurityPatchVersionDate")
                    patchDate = ComplianceDates.parse(it.value)
            }
            return patchDate?.let {
                SecurityPatchTask(SecurityPatchPolicy(it, rule.operator_type))
            } ?: SecurityPatchTask(null)
        }
    }

    /**
     * Built by fromRule without a failureAction, so it defaults to null.
     */
    data class SecurityPatchPolicy(val patchDate : Date,
                                   val versionOperator: Operators,
                                   val failureAction: ComplianceAction? = null)
}
