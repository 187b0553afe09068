/*
 * Runs a local root check when the policy asks for clearing on compromise, and turns the outcome
 * into a compliance result. Results carry WIPE_APP_DATA and a compromise reason code. The detector
 * is fetched from Koin on each run, and the check's future is awaited on the calling thread. An
 * interrupted or failed check becomes an UNKNOWN result with BLOCK. A disabled policy
 * short-circuits to success.
 */
package com.lanrilor.core.compliance.policy

import com.lanrilor.app.ComponentMarker
import com.lanrilor.core.compliance.ComplianceAction
import com.lanrilor.core.compliance.ComplianceStatus
import com.lanrilor.core.compliance.ComplianceTask
import com.lanrilor.core.compliance.ComplianceTaskResult
import com.lanrilor.core.security.CompromiseDetector
import com.lanrilor.sdk.shareddevice.ClearReasonCode
import com.lanrilor.util.LanriLorLog
import java.util.concurrent.ExecutionException
import org.koin.core.KoinComponent
import org.koin.core.get

/**
 * Compliance task for Compromised Protection policy.
 */
@ComponentMarker
open class CompromisedProtectionTask(private val compromisedPolicy: CompromisedProtectionPolicy) : ComplianceTask(), KoinComponent {

    override val taskName = "CompromisedProtection"

    /**
     * Joins the codes in set iteration order; for example, {3, 7} logs "Reason code: 3, 7".
     */
    private fun logReasonCodes(codes: Set<Int>) {
        val builder = StringBuilder("Reason code: ")
        for (i in 0 until codes.size) {
            builder.append(codes.elementAt(i))
            if (i < codes.size - 1) {
                builder.append(", ")
            }
        }
        val reasonMessage = builder.toString()
        LanriLorLog.debug(
            "CompromisedProtection", reasonMessage
        )
    }

    @Suppress("TooGenericExceptionCaught")
    override fun runTask(): ComplianceTaskResult {
        // This lookup sits outside the try, so a missing Koin definition throws out of runTask
        // instead of producing an UNKNOWN result.
        val compromiseDetector: CompromiseDetector = get<CompromiseDetector>()
        return try {
            // If the clear on compromise policy is disabled, do not perform root detection check
            if (!compromisedPolicy.isClearOnCompromise()) {
                provideSuccessResult()
            } else {
                // Perform root detection
                val detectionResult = compromiseDetector.runLocalRootCheck(
                    context,
                    CompromiseDetector.RootCheckType.LANRILOR_ROOT_DETECTION
                ).get()
                // By here get() has blocked until the root check finished. If it failed or was
                // interrupted, control goes to the matching catch below instead.
                LanriLorLog.debug("CompromisedProtection", "compromise detected clear app if policy enabled")
                // Log detector result details
                if (detectionResult.isDetected) {
                    logReasonCodes(detectionResult.errorCodes)
                }
                // The wipe action and reason code are attached even when the status is COMPLIANT;
                // only the status depends on detection.
                ComplianceTaskResult(
                    if (detectionResult.isDetected) ComplianceStatus.NON_COMPLIANT else ComplianceStatus.COMPLIANT,
                    null,
                    taskName, ComplianceAction.WIPE_APP_DATA, ClearReasonCode.COMPROMISE_DETECTED_AW
                )
            }
        } catch (e: InterruptedException) {
            LanriLorLog.error("CompromisedProtection", "Unable to complete compromised protection check", e)
            // UNKNOWN is kept apart from NON_COMPLIANT, so
            // ComplianceResultStore.getNonCompliantResults does not return this result.
            ComplianceTaskResult(ComplianceStatus.UNKNOWN, "Unable to perform compromised protection check", taskName, ComplianceAction.BLOCK)
        } catch (e: ExecutionException) {
            LanriLorLog.error("CompromisedProtection", "Unable to complete compromised protection check", e)
            ComplianceTaskResult(ComplianceStatus.UNKNOWN, "Unable to perform compromised protection check", taskName, ComplianceAction.BLOCK)
        }
    }

    /**
     * Settings of the Compromised Protection policy
     */
    abstract class CompromisedProtectionPolicy(){
        /**
         * runTask reads this on every run, so a change in a subclass's answer takes effect on the
         * next run.
         */
        abstract fun isClearOnCompromise(): Boolean
    }
}
