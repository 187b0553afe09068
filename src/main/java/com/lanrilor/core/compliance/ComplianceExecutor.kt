package com.lanrilor.core.compliance

import com.lanrilor.core.compliance.policymodel.Combination
import com.lanrilor.core.compliance.policymodel.CompliancePolicies
import com.lanrilor.core.compliance.policymodel.Policy
import com.lanrilor.core.compliance.policymodel.Rule
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ComplianceExecutor {
    companion object {
        /**
         * Runs the task in parallel
         * @param task The task to run
         */
        fun runTaskParallel(
            task: ComplianceTask, successCallback: (taskResult: ComplianceTaskResult) -> Unit
        ) {
            // Create a coroutineScope on the Main Dispatcher so that the callback is delivered on the main thread
            val coroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
            // This coroutine is used to run the task sequentially
            coroutineScope.launch {
                try {
                    // Declared outside withContext so the result can be handed to the callback
                    // after switching back to the Main dispatcher.
                    var taskResult: ComplianceTaskResult? = null
                    // Switch to a context with the Default Dispatcher to perform the task in the background.
                    // Once it returns, this coroutine continues on the Main Dispatcher
                    withContext(CoroutineScope(Dispatchers.Default).coroutineContext) {
                        taskResult =
                            try {
                                task.call()
                            } catch (e: Exception) {
                                // Any exception from the task is turned into an UNKNOWN result, so
                                // the callback still fires once.
                                ComplianceLogger.logError(
                                    "ComplianceExecutor",
                                    "Task: ${task.taskName} was not able to execute: ${e.message}"
                                )
                                ComplianceTaskResult(
                                    ComplianceStatus.UNKNOWN,
                                    null,
                                    task.taskName,
                                    null,
                                    "Task: ${task.taskName} was not able to execute: ${e.message}"
                                )
                            }
                    }
                    // Result of the task will always be Main thread. You may perform UI updates inside the callback
                    successCallback(taskResult!!)
                } catch (e: Exception) {
                    // Reached only if something outside task.call fails, including the callback
                    // itself; in that case the callback is not invoked again.
                    ComplianceLogger.logError("ComplianceExecutor", "Error running task: ${task.taskName}", e)
                }
            }
        }

        /**
         * Runs all the policies in the list in parallel
         * @param compliancePolicies The list of policies to run
         */
        fun runPoliciesParallel(
            compliancePolicies: CompliancePolicies,
            successCallback: (List<CompliancePolicyResult>) -> Unit
        ) {
            ComplianceLogger.logInfo("ComplianceExecutor", "Executing compliance policies")
            // Create a background coroutineScope with the Default Dispatcher
            val coroutineScope = CoroutineScope(Dispatchers.Default + SupervisorJob())
            // This coroutine will be used to process policies in parallel
            coroutineScope.launch {
                // Since we are using parallel coroutines, we may have issues with collections being modified concurrently.
                // We should explicitly synchronize the collections
                val resultList = Collections.synchronizedList(mutableListOf<CompliancePolicyResult>())
                // One job per evaluated policy, so policies that compare equal are each awaited
                // before the callback.
                val policyJobMap = mutableListOf<Deferred<Unit>>()
                // For each of the policy, we will run the rules in this policy in parallel
                compliancePolicies.policies.forEach { policy ->
                    // Check with the predicate if the policies should be evaluated. If not, return result immediately
                    val shouldEvaluateResult = policy.shouldEvaluatePolicy()
                    if (!shouldEvaluateResult.first) {
                        resultList.add(
                            CompliancePolicyResult(
                                ComplianceStatus.UNKNOWN, policy, shouldEvaluateResult.second
                            )
                        )
                    } else {
                        // Policy jobs run in their own scopes, not as children of the launching
                        // coroutine, so they are not cancelled with it and a failure in one does
                        // not cancel the others.
                        val job = CoroutineScope(Dispatchers.Default).async {
                            // For each policy in the set, we will create a job and wait for it to complete
                            val ruleJobMap = HashMap<Rule, Deferred<ComplianceTaskResult>>()
                            //  Run each of the rules in parallel
                            for (rule in policy.rule_set.rules) {
                                val ruleJob = CoroutineScope(Dispatchers.Default).async {
                                    // A rule with no task counts as UNKNOWN, named after the
                                    // policy rather than the rule.
                                    rule.getComplianceTask()?.call()
                                        ?: ComplianceTaskResult(ComplianceStatus.UNKNOWN, null, policy.name, null)
                                }
                                ruleJobMap[rule] = ruleJob
                            }
                            // Rule results are combined inside the policy job, so awaiting the
                            // policy job also waits for all of its rules.
                            handleRuleResult(ruleJobMap, resultList, policy)
                        }
                        policyJobMap.add(job)
                    }
                }
                // Wait for all the policies to complete since the result should only be sent once all the policies have been executed
                for (entry in policyJobMap) {
                    // Results are added to resultList as each policy finishes, so their order
                    // follows completion, not the input order. Policies skipped by the predicate
                    // are added earlier, during the loop.
                    entry.await()
                }

                // Send the result using the callback method. Let's make the result available on the mainThread.
                // Remember this coroutine is running in the background thread. By switching to the main context,
                // we aren't blocking the main thread
                withContext(Dispatchers.Main) {
                    ComplianceLogger.logDebug("ComplianceExecutor", "Compliance policy result: $resultList")
                    // The callback receives the synchronized list itself, not a copy.
                    successCallback(resultList)
                }
            }
        }

        /**
         * Handles the rule result after waiting for all of them to complete.
         * This is done here since we need to run all the rules in a policy even if one fails
         * @param ruleJobMap The map of rules and their respective jobs
         * @param policy The policy being evaluated
         * @param resultList The list of results of the rules in this policy
         */
        private suspend fun handleRuleResult(
            ruleJobMap: Map<Rule, Deferred<ComplianceTaskResult>>,
            resultList: MutableList<CompliancePolicyResult>,
            policy: Policy
        ) {
            var compliancePolicyResult: CompliancePolicyResult
            var combinedUIMessage = ""
            // The rule deferreds are awaited one by one in map order, but all of them were started
            // before this fold, so the wait is bounded by the slowest rule rather than the sum.
            val combinedStatusBitmask: Int =
                ruleJobMap.entries.fold(0) { bitmask, (rule, deferred) ->
                    val result: ComplianceTaskResult = try {
                        // Awaiting rethrows whatever the rule's task threw; catching it here keeps
                        // the remaining rules folded in instead of abandoning the policy.
                        deferred.await()
                    } catch (e: Exception) {
                        ComplianceLogger.logError(
                            "ComplianceExecutor",
                            "Rule: ${rule.rule_type} was not able to execute: ${e.message}"
                        )
                        ComplianceTaskResult(
                            ComplianceStatus.UNKNOWN,
                            null,
                            rule.rule_type,
                            null,
                            "Rule: ${rule.rule_type} was not able to execute: ${e.message}"
                        )
                    }
                    // An UNKNOWN result with a String payload contributes its payload instead of
                    // its uiString. Each message after the first is prefixed with a newline, so
                    // the combined text has no leading blank line.
                    combinedUIMessage += if (result.status == ComplianceStatus.UNKNOWN && result.payload is String) {
                        if (combinedUIMessage.isBlank()) result.payload else "\n${result.payload}"
                    } else if (result.uiString != null) {
                        if (combinedUIMessage.isBlank()) result.uiString else "\n${result.uiString}"
                    } else {
                        ""
                    }
                    // Statuses are OR-ed together, so the bitmask records which statuses occurred,
                    // not how many times. This only works if each status value is a distinct bit.
                    bitmask or result.status.value
                }

            // If the status is unknown and the policy has only one rule, the policy status is unknown as well.
            // Otherwise the statuses are combined with the rule set's operator
            if (combinedStatusBitmask and ComplianceStatus.UNKNOWN.value != 0 && ruleJobMap.size == 1) {
                compliancePolicyResult = CompliancePolicyResult(
                    ComplianceStatus.UNKNOWN, policy, "${policy.name} status couldn't be evaluated.\n$combinedUIMessage"
                )

                resultList.add(compliancePolicyResult)
            } else {
                /*
                * The combined bitmask holds every status reported by the rules of this policy
                */
                when (policy.rule_set.rule_set_type) {
                    Combination.ANY -> {
                        // For ANY, a single NON_COMPLIANT rule decides the policy; UNKNOWN bits
                        // alone still yield COMPLIANT. An empty rule set also lands in the
                        // COMPLIANT branch.
                        if (combinedStatusBitmask and ComplianceStatus.NON_COMPLIANT.value != 0) {
                            compliancePolicyResult = CompliancePolicyResult(
                                ComplianceStatus.NON_COMPLIANT,
                                policy,
                                combinedUIMessage
                            )

                            resultList.add(compliancePolicyResult)
                        } else {
                            compliancePolicyResult = CompliancePolicyResult(
                                ComplianceStatus.COMPLIANT, policy, combinedUIMessage
                            )

                            resultList.add(compliancePolicyResult)
                        }
                    }

                    Combination.ALL -> {
                        // Bitmask equality means every rule reported COMPLIANT and nothing else;
                        // any other status bit, including UNKNOWN, makes the policy NON_COMPLIANT.
                        // An empty rule set gives a bitmask of 0, which is not COMPLIANT here.
                        if (combinedStatusBitmask == ComplianceStatus.COMPLIANT.value) {
                            compliancePolicyResult = CompliancePolicyResult(
                                ComplianceStatus.COMPLIANT, policy, combinedUIMessage
                            )
                            resultList.add(compliancePolicyResult)
                        } else {
                            compliancePolicyResult = CompliancePolicyResult(
                                ComplianceStatus.NON_COMPLIANT,
                                policy,
                                combinedUIMessage
                            )
                            resultList.add(compliancePolicyResult)
                        }
                    }

                    Combination.UNKNOWN -> {
                        compliancePolicyResult = CompliancePolicyResult(
                            ComplianceStatus.UNKNOWN,
                            policy,
                            "Combination operator unknown"
                        )
                        resultList.add(compliancePolicyResult)
                    }
                }
            }
        }

    }
}
