/*
 * Collects compliance policy results, keeps the latest status of each policy encrypted in shared
 * preferences under its policy name, and sends reports that bundle the current ApplicationStatus
 * with earlier ones queued in ReportFileManager. Sending validates the payload through
 * config.isValidPayload on an IO coroutine, then on the main thread either empties the queue on
 * success or, when asked, queues the current report as an encrypted HISTORY sample. A reconnect
 * with a queued report rebuilds the report from stored policies and sends it again. Callers get
 * the single instance through obtain.
 */
package com.lanrilor.core.compliance

import android.annotation.SuppressLint
import com.lanrilor.core.compliance.policymodel.ActionType
import com.lanrilor.core.compliance.policymodel.ApplicationStatus
import com.lanrilor.core.compliance.policymodel.PolicyStatus
import com.lanrilor.core.compliance.policymodel.ReportSamples
import com.lanrilor.core.compliance.policymodel.SampleType
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.adapters.EnumJsonAdapter
import com.squareup.moshi.adapters.Rfc3339DateJsonAdapter
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Accumulate the reports while there is no network and dispatches the accumulated results
 */
class ComplianceReporter private constructor(val config: ComplianceStore) : NetworkStateMonitor.NetworkListener {
    companion object Factory {
        @SuppressLint("StaticFieldLeak")
        private var instance: ComplianceReporter? = null
        /**
         * Double-checked creation under a class lock; the config passed on later calls is ignored
         * once the instance exists.
         */
        fun obtain(config: ComplianceStore): ComplianceReporter {
            return instance ?: synchronized(ComplianceReporter::class) {
                instance ?: ComplianceReporter(config).apply { instance = this }
            }
        }
    }

    private val reportQueue = ReportFileManager()
    private val sharedPreferences = config.preferences
    /**
     * Enum adapters fall back to UNKNOWN, so an unrecognised action or status in JSON decodes to
     * UNKNOWN instead of failing the whole object.
     */
    private val moshi = Moshi.Builder().add(Date::class.java, Rfc3339DateJsonAdapter())
            .add(ActionType::class.java, EnumJsonAdapter.create(ActionType::class.java).withUnknownFallback(ActionType.UNKNOWN))
            .add(ComplianceStatus::class.java, EnumJsonAdapter.create(ComplianceStatus::class.java).withUnknownFallback(ComplianceStatus.UNKNOWN))
            .build()
    private val applicationStatusAdapter: JsonAdapter<ApplicationStatus> =
            moshi.adapter(ApplicationStatus::class.java)
    private val policyAdapter: JsonAdapter<PolicyStatus> =
            moshi.adapter(PolicyStatus::class.java)
    private val reportSampleAdapter: JsonAdapter<ReportSamples> =
            moshi.adapter(ReportSamples::class.java)

    /**
     * Registration happens in the constructor; since obtain keeps one instance, the listener is
     * added once per process.
     */
    init {
        NetworkStateMonitor.addListener(this)
    }

    /**
     * Decrypts and parses every stored preference value. A value that fails to decrypt is logged;
     * one that decrypts but parses to null is skipped without a log.
     */
    private fun loadPolicies(): List<PolicyStatus> {
        val policies = mutableListOf<PolicyStatus>()
        // Holds the same lock that reportPolicyResults and clearReports take while rewriting the
        // preferences.
        synchronized(sharedPreferences) {
            sharedPreferences.all.entries.run {
                forEach {
                    config.decrypt(it.value as String)?.also { decryptedPayload ->
                        policyAdapter.fromJson(decryptedPayload)?.let { policy -> policies += policy }
                    }
                            ?: ComplianceLogger.logWarning(ReporterTags.TAG, "Unable to decrypt policies from shared prefs.")
                }
            }
        }
        return policies
    }

    /**
     * The current report goes first, then each queued entry that decrypts to non-blank JSON; with
     * two valid queued entries the payload is ReportSamples of three statuses. Entries that fail
     * are logged and dropped.
     */
    private fun buildReportPayload(currentReport: ApplicationStatus): String {
        val applicationStatusList = mutableListOf<ApplicationStatus>()
        applicationStatusList += currentReport
        reportQueue.readReport().forEach {
            config.decrypt(it)?.takeIf { it.isNotBlank() }?.apply {
                applicationStatusAdapter.fromJson(this)?.let { applicationStatusList += it }
            }
                    ?: ComplianceLogger.logDebug(ReporterTags.TAG, "Unable to decrypt $it")
        }

        return reportSampleAdapter.toJson(ReportSamples(applicationStatusList))
    }


    /**
     * When reporting is not allowed or the list is empty, the callback still runs, so clearReports
     * goes on to wipe storage.
     */
    private fun reportPolicies(shouldPersistOnFailure: Boolean = false, policyStatusList: List<PolicyStatus>, callback: (() -> Unit)? = null) {
        if (config.isEncrypted() && policyStatusList.isNotEmpty()) {
            val currentReport = ApplicationStatus(policyStatusList)
            val payload = buildReportPayload(currentReport)
            ComplianceLogger.logDebug(ReporterTags.TAG, "reportComplianceResult payload is $payload")
            sendReport(shouldPersistOnFailure, payload, currentReport, callback)
        } else {
            ComplianceLogger.logWarning(ReporterTags.TAG, "Reporting not allowed or no policy in the list")
            callback?.invoke()
        }
    }

    private fun sendReport(shouldPersistOnFailure: Boolean = false,
                           payload: String,
                           currentReport: ApplicationStatus? = null,
                           callback: (() -> Unit)? = null) {
        // Each send starts its own coroutine; validation runs off the main thread and the outcome
        // is handled back on Main before the callback.
        CoroutineScope(Dispatchers.IO).launch {
            val isReportingSuccessful = config.isValidPayload(payload)
            ComplianceLogger.logInfo(ReporterTags.TAG, "result reported ? $isReportingSuccessful")

            withContext(Dispatchers.Main) {
                // Success empties the whole queue because every queued entry was part of this
                // payload. A failure is queued only with a current report and the persist flag, so
                // reportBadPayload, which passes null, never queues.
                if (isReportingSuccessful) {
                    reportQueue.clearReports()
                } else if (currentReport != null && shouldPersistOnFailure) {
                    writeReportToFile(currentReport)
                }
                ComplianceLogger.logDebug(ReporterTags.TAG, "Calling back the caller after report send")
                callback?.invoke()
            }
        }
    }

    /**
     * Sets the passed report's sample type to HISTORY before serialising it, so queued entries are
     * resent as history. Nothing is written if the JSON or the ciphertext is blank.
     */
    private fun writeReportToFile(report: ApplicationStatus) {
        report.compliance_sample_type = SampleType.HISTORY
        val payload = applicationStatusAdapter.toJson(report)
        val encryptedPayload = payload?.takeIf { it.isNotBlank() }?.run { config.encrypt(this) }?.takeIf { it.isNotBlank() }
        encryptedPayload?.run { reportQueue.writeReport(this) }
                ?: ComplianceLogger.logWarning(ReporterTags.TAG, "Failed to write to a file")
    }

    /**
     * Persist is false, so a failed retry does not queue the same policies again.
     */
    override fun onNetworkStateChanged(isNetworkConnected: Boolean) {
        val reportState = isNetworkConnected && reportQueue.hasCurrentReport()
        if (reportState && config.isEncrypted()) {
            reportPolicies(false, loadPolicies())
        }
    }

    /**
     * With queued reports, makes a last send attempt and wipes preferences and queue only in its
     * callback; otherwise wipes at once. commit writes synchronously before the caller's callback.
     */
    fun clearReports(callback: () -> Unit) {
        val reportState = reportQueue.hasCurrentReport()
        if (reportState && config.isEncrypted()) {
            val policies = loadPolicies()
            reportPolicies(false, policies) {
                synchronized(sharedPreferences) {
                    sharedPreferences.edit().clear().commit()
                    reportQueue.clearReports()
                }
                callback()
            }
        } else {
            sharedPreferences.edit().clear().commit()
            reportQueue.clearReports()
            callback()
        }
    }

    fun reportBadPayload() {
        if (config.isEncrypted()) {
            ComplianceLogger.logWarning(ReporterTags.TAG, "report bad payload")
            val currentReport = ApplicationStatus(status_reason = "Unable to parse compliance payload")
            val payload = buildReportPayload(currentReport)
            sendReport(false, payload, null)
        }
    }

    /**
     * Locked on the instance. A policy counts as changed when it has no stored entry, its stored
     * entry fails to decrypt or parse, or the parsed status differs; e.g. stored A and B, new A
     * equal and B different, marks the report changed.
     */
    @Synchronized
    fun reportPolicyResults(
            policyResultList: List<CompliancePolicyResult>,
            forceReport: Boolean) {
        if (config.isEncrypted()) {
            var hasReportChanged = false
            val sampleTasks = mutableListOf<PolicyStatus>()
            policyResultList.forEach { result ->
                val policyStatus = PolicyStatus.getPolicyStatusFromResult(result)
                sampleTasks += policyStatus
                // True when a status for this policy is already stored.
                val hasStoredStatus = sharedPreferences.contains(policyStatus.policy_name)
                // compare with the stored status of the same policy
                if (hasStoredStatus) {
                    var modifiedPolicyStatus: PolicyStatus? = null
                    val payload = sharedPreferences.getString(policyStatus.policy_name, "")!!
                    config.decrypt(payload)?.takeIf { it.isNotEmpty() }?.run {
                        try {
                            modifiedPolicyStatus = policyAdapter.fromJson(this)
                        } catch (e: Exception) {
                            ComplianceLogger.logError(ReporterTags.TAG, "Error decrypting from stored payload", e)
                            ComplianceLogger.logDebug(ReporterTags.TAG, "Stored payload: $this")
                        }
                    }
                    // A stored status that could not be read counts as a change.
                    if (!(modifiedPolicyStatus != null && modifiedPolicyStatus == policyStatus)) {
                        hasReportChanged = true
                    }
                } else {
                    hasReportChanged = true
                }
            }
            if (hasReportChanged) {
                synchronized(sharedPreferences) {
                    // Clearing first drops stored policies that are absent from this result list,
                    // so storage mirrors the latest results only.
                    sharedPreferences.edit().clear().apply()
                    sampleTasks.forEach {
                        sharedPreferences.edit()
                                .putString(it.policy_name, config.encrypt(policyAdapter.toJson(it)))
                                .apply()
                    }
                }
            }
            ComplianceLogger.logInfo(ReporterTags.TAG, "Has report changed: $hasReportChanged. Is report forced: $forceReport. Any reports pending: ${reportQueue.hasCurrentReport()}")
            // Sends when anything changed, a report is forced, or queued reports wait; a send made
            // only for waiting reports is not queued again on failure.
            if (hasReportChanged || forceReport || reportQueue.hasCurrentReport()) {
                reportPolicies(hasReportChanged || forceReport, sampleTasks)
            }
        }
    }
}
