package com.lanrilor.core.compliance

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.lanrilor.core.compliance.policymodel.Action
import com.lanrilor.core.compliance.policymodel.ActionSet
import com.lanrilor.core.compliance.policymodel.ActionType
import com.lanrilor.core.compliance.policymodel.Combination
import com.lanrilor.core.compliance.policymodel.CompliancePolicies
import com.lanrilor.core.compliance.policymodel.Operators
import com.lanrilor.core.compliance.policymodel.Policy
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.adapters.EnumJsonAdapter
import com.squareup.moshi.adapters.Rfc3339DateJsonAdapter
import java.util.Collections
import java.util.Date
import java.util.WeakHashMap

/**
 * Compliance manager
 *
 * Centralized class to handle all the compliance SDK actions
 */
@SuppressLint("StaticFieldLeak")
object ComplianceManager {

    private const val TAG = "ComplianceManager"
    lateinit var config: ComplianceConfig
    var appContext: Context? = null
    var reporter: ComplianceStore? = null
    lateinit var appLifecycleDelegate: AppLifecycleDelegate
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Listeners are held weakly, so a listener that is no longer strongly referenced elsewhere can
     * drop out of the set without removeListener.
     */
    private val listeners: MutableSet<ComplianceListener> = Collections.newSetFromMap(WeakHashMap())
    // Unknown enum values in the payload fall back to UNKNOWN
    private val moshi: Moshi = Moshi.Builder()
        .add(Date::class.java, Rfc3339DateJsonAdapter())
        .add(Combination::class.java, EnumJsonAdapter.create(Combination::class.java).withUnknownFallback(Combination.UNKNOWN))
        .add(Operators::class.java, EnumJsonAdapter.create(Operators::class.java).withUnknownFallback(Operators.UNKNOWN))
        .add(ActionType::class.java, EnumJsonAdapter.create(ActionType::class.java).withUnknownFallback(ActionType.UNKNOWN))
        .build()

    /**
     * Reads only the first action of the first action set; a policy with an empty action_sets or
     * actions list has no action.
     */
    private fun resolveComplianceAction(policy: Policy): ComplianceAction? {
        return policy.action_sets.firstOrNull()?.actions?.firstOrNull()?.action_type?.complianceAction
    }

    /**
     * On the main thread the set is copied under the lock, and the copy is iterated outside the lock.
     */
    private fun notifyListeners(taskResult: List<ComplianceTaskResult>) {
        synchronized(listeners) {
            mainHandler.post {
                val snapshot = synchronized(listeners) { listeners.toList() }
                snapshot.forEach { it.onComplianceResults(taskResult) }
            }
        }
    }

    /**
     * clearAll
     *
     * Clears all recorded compliance results and notifies listeners
     *
     * @throws IllegalStateException
     */
    fun clearAll() {
        // Checked first so that calling before initialize throws IllegalStateException instead of
        // clearing the stores.
        appContext
            ?: throw IllegalStateException("Compliance manager not initialized")
        // A single COMPLIANT entry named "CLEAR_ALL" tells listeners that every result was
        // cleared.
        val noResults = ComplianceTaskResult(
            status = ComplianceStatus.COMPLIANT,
            uiString = null,
            complianceTaskName = "CLEAR_ALL",
            failureAction = null
        )
        ComplianceResultStore.clearPolicyResults()
        ComplianceResultStore.clearTaskResults()
        notifyListeners(listOf(noResults))
    }

    /**
     * handlePolicyPayload
     *
     * ComplianceAction, Message, and Details are contained within the policy payload. As a payload is processed
     * the compliance library sends out messages which the app could then process according to its needs
     *
     * @throws ComplianceException
     *
     * @param policyPayload:        JSON policy payload
     * @param appLifecycleDelegate
     * @param forceReport:          passed to the reporter along with the policy results
     */
    @JvmOverloads
    @Throws(ComplianceException::class)
    fun handlePolicyPayload(
        policyPayload: String,
        appLifecycleDelegate: AppLifecycleDelegate,
        forceReport: Boolean = false
    ) {
        // Both checks run before the delegate field is replaced, so a rejected call leaves the
        // previous delegate in place.
        appContext
            ?: throw IllegalStateException("Compliance manager not initialized")

        // config is lateinit; it is set in initialize alongside appContext, so the appContext
        // check above guards this access.
        config.complianceAppDelegate
            ?: throw IllegalStateException("Compliance delegate not set")

        //Set the internal delegate
        this.appLifecycleDelegate = appLifecycleDelegate

        val adapter: JsonAdapter<CompliancePolicies>

        adapter = moshi.adapter(
            CompliancePolicies::class.java
        )

        var payloadModel: CompliancePolicies? = null

        try {
            ComplianceLogger.logVerbose(TAG, "Policy Payload is $policyPayload")
            // fromJson can return null, for example for a JSON null payload; the model is then
            // skipped without an error.
            payloadModel = adapter.fromJson(policyPayload)
        } catch (e: Exception) {
            ComplianceLogger.logDebug(TAG, "Compliance payload doesn't match the model", e)
            // The bad payload is reported before the exception is thrown, and only when a reporter
            // was configured.
            reporter?.let {
                ComplianceReporter.obtain(it).reportBadPayload()
            }

            // Any parse failure, including an IOException from malformed JSON, becomes a
            // ComplianceException, and the cause is not passed on.
            throw ComplianceException("Compliance payload parsing failed")
        }

        payloadModel?.let {
            ComplianceExecutor.runPoliciesParallel(
                it,
                { taskResults ->
                    // Update the store first before telling people the results are out
                    val complianceTaskResults = taskResults.map { complianceResults ->
                        ComplianceTaskResult(
                            status = complianceResults.status,
                            complianceTaskName = complianceResults.policy.name,
                            uiString = complianceResults.reason,
                            failureAction = resolveComplianceAction(complianceResults.policy),
                            payload = complianceResults.reason
                        )
                    }
                    // The store is updated before listeners are notified, so a listener that reads
                    // the store sees the new results.
                    ComplianceResultStore.updatePolicyResults(complianceTaskResults)

                    reporter?.let { reporter ->
                        val reportDispatcher = ComplianceReporter.obtain(reporter)
                        // The reporter receives the raw executor results, not the mapped list.
                        reportDispatcher.reportPolicyResults(taskResults, forceReport)
                    }
                    notifyListeners(complianceTaskResults)
                }
            )
        }
    }

    /**
     * executeTask
     *
     * Public method which consumers can call when they want to send a message to update compliance status.
     * Example would be Inactivity timeout is less than threshold.
     *
     * @throws IllegalStateException
     *
     * @param task                  : The compliance task that should be executed
     * @param appLifecycleDelegate : AppLifecycleDelegate Compliance sdk state observer
     */
    fun executeTask(
        task: ComplianceTask,
        appLifecycleDelegate: AppLifecycleDelegate
    ) {
        appContext
            ?: throw IllegalStateException("Compliance manager not initialized")

        this.appLifecycleDelegate = appLifecycleDelegate

        // The task result is stored and then published, mirroring the policy path.
        ComplianceExecutor.runTaskParallel(task, {
            ComplianceResultStore.addTaskResult(it)
            notifyListeners(listOf(it))
        })
    }

    /**
     * addListener
     *
     * Registers for compliance engine operation results
     *
     * @param listener A listener instance
     */
    fun addListener(listener: ComplianceListener) {
        synchronized(listeners) {
            listeners.add(listener)
        }
    }

    /**
     * removeListener
     *
     * Removes a registered listener from compliance engine result listeners
     *
     * @param listener A listener instance
     */
    fun removeListener(listener: ComplianceListener) {
        synchronized(listeners) {
            listeners.remove(listener)
        }
    }

    /**
     * clearReports
     *
     * Asks the reporter's dispatcher to clear its reports
     */
    fun clearReports(callback: () -> Unit) {
        // Does nothing, and never calls the callback, when no reporter is configured.
        reporter?.let {
            ComplianceReporter.obtain(it).clearReports(callback)
        }
    }

    /**
     * initialize
     *
     * Simple function to initialize the compliance SDK
     *
     * @param context
     */
    @JvmOverloads
    fun initialize(
        context: Context,
        config: ComplianceConfig = ComplianceConfig.ComplianceConfigBuilder().build()
    ) {
        // Keeps only the application context, so an Activity passed in is not retained.
        appContext = context.applicationContext
        // The reporter is copied out of config; calling initialize again replaces both.
        this.reporter = config.reporter
        this.config = config
    }
}
