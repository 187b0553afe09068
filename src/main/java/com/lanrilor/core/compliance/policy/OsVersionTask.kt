/*
 * Compares the device's Android release version against a version and operator taken from a rule.
 * fromRule builds the policy from the rule value named DeviceOperatingSystem. runTask trims
 * Build.VERSION.RELEASE, wraps both versions in ComplianceVersion and lets
 * ComplianceVersion.isCompliant decide. Either way it returns a message built from the device
 * version, the operator and the policy version. A missing policy version gives UNKNOWN instead of
 * a failure.
 */
package com.lanrilor.core.compliance.policy

import android.os.Build
import com.lanrilor.core.compliance.ComplianceAction
import com.lanrilor.core.compliance.ComplianceLogger
import com.lanrilor.core.compliance.ComplianceStatus
import com.lanrilor.core.compliance.ComplianceTask
import com.lanrilor.core.compliance.ComplianceTaskResult
import com.lanrilor.core.compliance.ComplianceVersion
import com.lanrilor.core.compliance.ResourceIds
import com.lanrilor.core.compliance.policymodel.Operators
import com.lanrilor.core.compliance.policymodel.Rule

class OsVersionTask(private val osVersionPolicy : OSVersionPolicy?) : ComplianceTask() {
    override val taskName = "OsVersion"

    override fun runTask(): ComplianceTaskResult {

        return if(osVersionPolicy == null) {
            ComplianceLogger.logError(taskName, "osVersion policy is null")
            ComplianceTaskResult(ComplianceStatus.UNKNOWN, null, taskName, null, "OS version cannot be found in the rule")
        } else {
            val osVerPolicy = osVersionPolicy.version
            // A Regex argument keeps the leading major.minor.patch part of RELEASE and
            // drops any suffix after it.
            val deviceOsVer = Build.VERSION.RELEASE.replace(Regex("(\\d+[.]\\d+[.]\\d+)(.*)"), "$1")
            
            // A release without three numeric parts, such as "13", does not match the regex and
            // passes through unchanged, while "12.1.0-beta" becomes "12.1.0".
            val deviceOsNVersion = ComplianceVersion(deviceOsVer)
            val osVerPolicyNVersion = ComplianceVersion(osVerPolicy)
            // The last argument is passed as false; its meaning lives in
            // ComplianceVersion.isCompliant.
            val isCompliant = ComplianceVersion.isCompliant(deviceOsNVersion, osVerPolicyNVersion, osVersionPolicy.versionOperator, false)
            // The format arguments fill the resource string in the order device version, operator
            // text, policy version.
            val message = context.getString(ResourceIds.StringIds.compliance_os_version_msg).format(deviceOsVer, osVersionPolicy.versionOperator.value, osVerPolicy)
            if(isCompliant) {
                provideSuccessResult(message)
            } else {
                // Tasks built by fromRule carry no failureAction, so the action in this result is
                // null for them.
                ComplianceTaskResult(ComplianceStatus.NON_COMPLIANT, message, taskName, osVersionPolicy.failureAction)
            }
        }
    }

    companion object {
        fun fromRule(rule: Rule): OsVersionTask {
            var osVersion: String? = null
            // If several rule values share this name the last one wins; if none has it, the task
            // is built with a null policy and reports UNKNOWN.
            rule.rule_values?.forEach {
                if (it.name == "DeviceOperatingSystem")
                    osVersion = it.value
            }
            return osVersion?.let {
                OsVersionTask(OSVersionPolicy(it, rule.operator_type))
            } ?: OsVersionTask(null)

        }
    }

    data class OSVersionPolicy(val version: String,
                               val versionOperator: Operators,
                               val failureAction: ComplianceAction? = null)
    {
        override fun toString(): String {
            return "OSVersionPolicy(version=$version, versionOperator=$versionOperator, failureAction=$failureAction)"
        }
    }
}
