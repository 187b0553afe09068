/*
 * Checks the running app's versionName against a version and operator taken from a policy rule,
 * and reports whether the app is compliant. The Factory builds the task from a Rule. If the rule
 * names a different application ID, the task gets no policy and reports compliant. If the rule has
 * no ApplicationVersion value, the Factory returns null. runTask reads this package's info,
 * compares the two versions through ComplianceVersion, and returns either a success result or a
 * NON_COMPLIANT result.
 */
package com.lanrilor.core.compliance.policy

import android.content.pm.PackageManager
import com.lanrilor.core.compliance.ComplianceAction
import com.lanrilor.core.compliance.ComplianceLogger
import com.lanrilor.core.compliance.ComplianceManager
import com.lanrilor.core.compliance.ComplianceStatus
import com.lanrilor.core.compliance.ComplianceTask
import com.lanrilor.core.compliance.ComplianceTaskResult
import com.lanrilor.core.compliance.ComplianceVersion
import com.lanrilor.core.compliance.ResourceIds
import com.lanrilor.core.compliance.policymodel.Operators
import com.lanrilor.core.compliance.policymodel.Rule

class AppVersionComplianceTask(
    private val appVersionPolicy: AppVersionPolicy?
) : ComplianceTask() {

    /**
     * failureAction is never set by createFromRule, so tasks built from rules fail with a null
     * action.
     */
    data class AppVersionPolicy(
        val version: String,
        val versionOperator: Operators,
        val failureAction: ComplianceAction? = null
    )

    override val taskName = "ApplicationVersion"

    override fun runTask(): ComplianceTaskResult {
        try {
            // Even when there is no policy this lookup runs, so a missing package record still
            // yields the blocking result below.
            val info =
                context.packageManager.getPackageInfo(context.packageName, 0)

            return if (appVersionPolicy == null) {
                ComplianceLogger.logDebug(taskName, "No matched AppVersion policy")
                ComplianceTaskResult(ComplianceStatus.COMPLIANT, null, taskName, null)
            } else {
                val appVersion = ComplianceVersion(info.versionName)
                val policyVersion = ComplianceVersion(appVersionPolicy.version)

                val matched = ComplianceVersion.isCompliant(
                    appVersion,
                    policyVersion,
                    appVersionPolicy.versionOperator,
                    true
                )
                // The same message text serves both outcomes, filled with the app version, the
                // operator's value and the policy version.
                val uiMessage = context.getString(
                    ResourceIds.StringIds.compliance_app_version_msg,
                    info.versionName,
                    appVersionPolicy.versionOperator.value,
                    appVersionPolicy.version
                )
                if (matched) {
                    provideSuccessResult(uiMessage)
                } else {
                    ComplianceTaskResult(
                        ComplianceStatus.NON_COMPLIANT,
                        uiMessage,
                        taskName,
                        appVersionPolicy.failureAction
                    )
                }
            }
        } catch (exception: PackageManager.NameNotFoundException) {
            ComplianceLogger.logDebug(taskName, "resolving packagemanager", exception)
            // Failing to resolve this app's own package is treated as non-compliant with BLOCK,
            // and the exception message is attached as detail.
            return ComplianceTaskResult(
                ComplianceStatus.NON_COMPLIANT, "Rule cannot be evaluated",
                taskName, ComplianceAction.BLOCK, "Error: ${exception.message}"
            )
        }
    }

    companion object Factory {
        fun createFromRule(rule: Rule): AppVersionComplianceTask? {
            var applicationId: String? = null
            var applicationVersion: String? = null
            rule.rule_values?.forEach {
                if (it.name == "ApplicationID") {
                    applicationId = it.value
                    // A mismatching ApplicationID returns at once, before any version is read.
                    // ComplianceManager.appContext must already be set, or this throws.
                    if (applicationId != ComplianceManager.appContext!!.packageName) {
                        return@createFromRule AppVersionComplianceTask(null)
                    }
                }
            }
            // A rule with no ApplicationID entry still applies to this app. If several
            // ApplicationVersion entries exist, the last one wins.
            rule.rule_values?.forEach {
                if (it.name == "ApplicationVersion") {
                    applicationVersion = it.value
                }
            }
            return applicationVersion?.let {
                val appVersionPolicy =
                    AppVersionPolicy(it, rule.operator_type)
                AppVersionComplianceTask(appVersionPolicy)
            }
        }
    }
}
