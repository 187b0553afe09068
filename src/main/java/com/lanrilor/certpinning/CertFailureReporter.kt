/*
 * Reports certificate pinning failures, either right away for each host or by storing them; the
 * choice depends on the "storeSSLPinningFailure" flag, which is read from the Application's
 * configuration on every access. Without the flag, each host is reported once through an SDK error
 * action and an HTTP report to the console address in PinningState. A failed send clears the host
 * so that it can be tried again. With the flag, failures are handed to CertPinningMaintenance, a
 * persistent counter in console preferences is increased, and older stored events are purged on
 * each call. reportFailure and markHostReported lock the same instance.
 */
package com.lanrilor.certpinning

import android.app.Application
import android.content.Context
import com.lanrilor.core.LanriLorDevice
import com.lanrilor.net.ServerAddress
import com.lanrilor.sdk.configuration.ConfigurationProvider
import com.lanrilor.sdk.context.SDKAction
import com.lanrilor.sdk.context.SDKContext
import com.lanrilor.sdk.context.SDKContextHolder
import com.lanrilor.util.LanriLorLog
import java.net.MalformedURLException
import java.util.Collections
import org.koin.core.KoinComponent

internal class CertFailureReporter(private val applicationContext: Context, private val state : PinningState): KoinComponent {

    /**
     * Hosts already reported on the path without the flag; they are changed only under the
     * instance lock.
     */
    private val reportedHosts = HashSet<String>()
    private fun buildReport(consoleHost: String, context: Context, host: String): CertFailureReportMessage {
        return CertFailureReportMessage(consoleHost, host, LanriLorDevice.getAwDeviceUid(context))
    }

    //Feature flag that enables storing the pinning failures
    private val isStoreFailuresEnabled: Boolean
        get() = (getKoin().get<Application>() as ConfigurationProvider)
            .flags?.get("storeSSLPinningFailure") as? Boolean ?: false

    /* Publishes an SDK error action for the failed host */
    private fun publishErrorAction(host: String) {
        val loggingData: MutableMap<String, Any> = HashMap<String, Any>(1)
        loggingData["Host"] = host
        val sdkContext: SDKContext = SDKContextHolder.getInstance()
        sdkContext.stateManager.publishAction(SDKAction.ERROR, Collections.unmodifiableMap(loggingData))
    }

    /**
     * Returns true only when the report gets HTTP 200; a missing service URI or a
     * MalformedURLException gives false, and other exceptions from send propagate.
     */
    private fun sendReport(host : String, state: PinningState): Boolean {
        val serviceUri : ServerAddress? = state.serviceUri
        if (serviceUri == null) {
            LanriLorLog.error(TAG, "no console connection to report ssl pinning error for host $host")
            return false
        }
        var success = false
        val consoleHost = serviceUri.schemeHostAndCustomPort
        val report = buildReport(consoleHost, applicationContext, host)
        try {
            report.send()
            // Any other status counts as failure, which makes reportFailure drop the host from
            // reportedHosts.
            success = report.responseStatusCode == 200
            if (success) {
                LanriLorLog.infoFormatted(
                    TAG,
                    "ssl pinning error report for host %s successful",
                    host
                )
            } else {
                LanriLorLog.warnFormatted(
                    TAG,
                    "ssl pinning error report for host %s unsuccessful",
                    host
                )
            }
        } catch (e: MalformedURLException) {
            LanriLorLog.errorWithCause(TAG, "reporting ssl cert pinning exception failed for host$host", e)
        }
        return success
    }

    /**
     * Returns true once every MAX_PENDING_EVENTS calls; counts 0 to 48 are stored as count plus
     * one, and at 49 (49 >= 50 - 1) the key is removed, so the next call starts again from 0.
     */
    private fun incrementPendingEvents(): Boolean {
        val sdkContext: SDKContext = SDKContextHolder.getInstance()
        val preferences = sdkContext.consolePreferences
        val prevCount = preferences.getInt("pendingEvents", 0)
        val editor = preferences.edit()
        var showNotification = false

        // 50 Events have been skipped in the store, lets report the failures over
        // an un-secure channel
        if (prevCount >= MAX_PENDING_EVENTS - 1) {
            editor.remove("pendingEvents").apply()
            showNotification = true
        } else {
            editor.putInt("pendingEvents", prevCount + 1).apply()
        }
        return showNotification
    }

    /**
     * True only on the first call for a host: host A gives true, and A again gives false until it
     * is removed.
     */
    @Synchronized
    private fun markHostReported(host: String): Boolean {
        val hostReported = reportedHosts.contains(host)
        reportedHosts.add(host)
        return !hostReported
    }

    @Synchronized
    internal fun reportFailure(sslPinningFailureHostRecord: SSLPinningFailureHostRecord): Boolean {
        //Without stored failures, each host is reported once directly
        if (!isStoreFailuresEnabled) {
            // A host that was already reported returns false without publishing or sending
            // anything.
            if (!markHostReported(sslPinningFailureHostRecord.hostName)) {
                return false
            }
            publishErrorAction(sslPinningFailureHostRecord.hostName)

            // The send runs inside the synchronized method, so concurrent failures wait for the
            // network call.
            val success = sendReport(sslPinningFailureHostRecord.hostName, state)
            if(!success){
                // Removing the host lets its next failure be reported again.
                reportedHosts.remove(sslPinningFailureHostRecord.hostName);
            }
            LanriLorLog.info(TAG, "trust failed for ${sslPinningFailureHostRecord.hostName}")
            return success
        }
        else{
            publishErrorAction(sslPinningFailureHostRecord.hostName)

            //THIS IS A STORE RECORD TYPE REPORT
           val saved = getKoin().get<CertPinningMaintenance>()
               .shouldReportFailure(sslPinningFailureHostRecord)

            LanriLorLog.info(TAG, "trust failed for ${sslPinningFailureHostRecord.hostName} " +
                    "saved to db $saved")

            //If the latest event crossed the supported event count, lets report everything immidiately
            if(incrementPendingEvents()){
                LanriLorLog.info(TAG, "number of events crossed $MAX_PENDING_EVENTS, so reporting all pending events over un-secure network")

                // Passing false keeps the stored events after they are fetched.
                reportPendingFailures(shouldDelete = false)
            }

            //Purge older stored events
            getKoin().get<CertPinningMaintenance>().also {
                // The purge runs after every stored failure, with batchSize as its argument.
                it.purgeOlderThan(batchSize)
            }
            return saved
        }
    }

    /**
     * Does nothing when the flag is off; otherwise it fetches all stored events and removes
     * exactly those only when shouldDelete is true.
     */
    internal fun reportPendingFailures(shouldDelete: Boolean) {
        if (!isStoreFailuresEnabled) {
            LanriLorLog.debug(
                TAG,
                "Store SSL failure events feature flag is not enabled, skip reporting to batching endpoint"
            )
            return
        }

        //Fetch ALL STORED EVENTS
        val pendingEvents =  getKoin().get<CertPinningMaintenance>().getPendingEvents()

        LanriLorLog.info(TAG, "Secure connection available with console, reporting SSL failures")

        if (shouldDelete) {
             getKoin().get<CertPinningMaintenance>().removeEvents(pendingEvents)
        }
    }

    companion object {
        private const val TAG = "CertFailureRpt"
        private const val MAX_PENDING_EVENTS = 50
        private const val batchSize = 3
    }
}
