/*
 * Keeps compliance results in two process-wide sets and answers queries over their union. One set
 * is filled one task at a time; the other holds a policy result list that is replaced as a whole.
 * Every method that touches either set is @Synchronized on this object. getAllResults hands out a
 * fresh merged copy that the lookups and filters iterate. The two summary builders are not
 * synchronized themselves; they reach the data only through getNonCompliantResults, which they
 * call once per requested action.
 */
package com.lanrilor.core.compliance

@Suppress("LocalVariableName")
object ComplianceResultStore {

    private const val TAG = "ComplianceResults"

    private val taskResults = HashSet<ComplianceTaskResult>()
    private val policyResults = HashSet<ComplianceTaskResult>()

    @Synchronized
    fun clearPolicyResults() {
        ComplianceLogger.logDebug(TAG, "clear results")
        policyResults.clear()
    }

    @Synchronized
    fun clearTaskResults() = taskResults.clear()

    @Synchronized
    fun getAllResults(): Set<ComplianceTaskResult> {
        // If a task result and a policy result are equal, only the task one is kept, because
        // addAll does not replace an element that is already present.
        val hashSet = HashSet<ComplianceTaskResult>(taskResults)
        hashSet.addAll(policyResults)
        return hashSet
    }

    @Synchronized
    fun getResultByTaskName(taskName: String): ComplianceTaskResult? {
        // HashSet order is not defined, so if several results share a name, which one is returned
        // is not fixed.
        getAllResults().forEach { result ->
            if (taskName == result.complianceTaskName) {
                return result
            }
        }
        return null
    }

    fun getUiSummary(vararg complianceAction: ComplianceAction): String {
        val allFailures = ArrayList<ComplianceTaskResult>()
        complianceAction.forEach { action ->
            allFailures.addAll(getNonCompliantResults(action))
        }
        val stringBuffer = StringBuffer()
        // The numbers come from positions in allFailures, so an entry with a null uiString leaves
        // a gap; with failures A, B (null) and C the text is "1. A" and "3. C".
        allFailures.forEachIndexed { index, complianceTaskResult ->
            val supportMsg = complianceTaskResult.uiString
            if (supportMsg != null) {
                stringBuffer.append((index + 1).toString() + ". " + supportMsg + "\n")
            }
        }
        return stringBuffer.toString()
    }

    /**
     * Passing the same action twice lists its failures twice.
     */
    fun getTaskNameSummary(vararg complianceAction: ComplianceAction): String {
        val allFailures = ArrayList<ComplianceTaskResult>()
        complianceAction.forEach { action ->
            allFailures.addAll(getNonCompliantResults(action))
        }
        val stringBuffer = StringBuffer()
        allFailures.forEachIndexed { index, complianceTaskResult ->
            stringBuffer.append((index + 1).toString() + ". " + complianceTaskResult.complianceTaskName + "\n")
        }
        return stringBuffer.toString()
    }

    @Synchronized
    fun getNonCompliantResults(complianceAction: ComplianceAction): List<ComplianceTaskResult> {
        val results = ArrayList<ComplianceTaskResult>()
        getAllResults().forEach { complianceResult ->
            if (complianceResult.status === ComplianceStatus.NON_COMPLIANT &&
                complianceAction === complianceResult.failureAction
            ) {
                results.add(complianceResult)
            }
        }
        return results
    }

    @Synchronized
    fun addTaskResult(taskResult: ComplianceTaskResult) {
        // A HashSet add leaves an equal existing element in place, so the old entry is removed
        // first to make the newest result the stored one.
        taskResults.remove(taskResult)
        taskResults.add(taskResult)
        ComplianceLogger.logDebug(
            TAG, "Task: ${taskResult.complianceTaskName} is compliant: " +
                "${taskResult.status == ComplianceStatus.COMPLIANT}"
        )
    }

    @Synchronized
    fun updatePolicyResults(compliancePolicyResultList: List<ComplianceTaskResult>) {
        // Clearing first means results missing from the new list are dropped, and an empty list
        // wipes all policy results.
        policyResults.clear()
        policyResults.addAll(compliancePolicyResultList)
        ComplianceLogger.logDebug(TAG, "Policy results updated")
    }

}
