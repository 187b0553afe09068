/*
 * Handles certificate pinning failures in two ways. A request failure is logged, sets a state flag
 * and is passed to the pinning context on the main thread. A validation failure first waits for an
 * asynchronous reachability check, and runs on the distrust queue only when carrier or
 * local-network reachability is reported. There it reports the record, may ask the trust service
 * to recheck pinning, and posts a validation callback to the main looper. The pending-host
 * timestamps are only accessed under a companion-level lock that is shared by every handler
 * instance.
 */
package com.lanrilor.certpinning

import android.os.Handler
import android.os.Looper
import app.queue.SuccessListener
import app.queue.TaskQueueManager
import com.lanrilor.certpinning.service.SslPinningTrustService
import com.lanrilor.util.LanriLorLog
import java.security.cert.X509Certificate
import java.util.LinkedHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class DefaultDistrustHandler(
    private val networkCheck: NetworkReachability,
    private val pinningContext: SSLPinningContext,
    private val state: PinningState,
    private val reporter: CertFailureReporter,
    private val sslPinningTrustService: SslPinningTrustService
    ) : PinningFailureListener {

    companion object {
        private val TAG = "DefaultDistrustHandler"
        private val DISTRUST_QUEUE = "SSLDistrustQueue"
        private val REACHABLE_QUEUE = "NetworkReachableQueue"
        /**
         * Five minutes, in milliseconds: the shortest gap between two pinning rechecks for the
         * same host.
         */
        private val RETRY_WINDOW_MS = 300000
        /**
         * Kept in the companion, so a single lock serializes failure handling across all
         * instances, even though each instance has its own map.
         */
        private val lock = ReentrantLock()
    }

    private val handler: Handler = Handler(Looper.getMainLooper())
    /**
     * Maps a host name to the time in milliseconds of its last recheck, in insertion order.
     */
    private val pendingHosts: MutableMap<String, Long> = LinkedHashMap()

    private fun throttleHost(host: String) {
        val lastRetry = pendingHosts[host]
        // Example: a recheck at t=1000 blocks a failure at t=200000 (gap 199000 < 300000), but one
        // at t=301000 is allowed. A host stored as 0 by markHostTrusted always passes.
        if (lastRetry != null && System.currentTimeMillis() - lastRetry < RETRY_WINDOW_MS) {
            LanriLorLog.debug(TAG, "Retry unavailable for $host")
        } else {
            // The timestamp is written before the recheck starts, so a failure that arrives during
            // the check is throttled.
            pendingHosts[host] = System.currentTimeMillis()
            sslPinningTrustService.checkPinning(host)
        }
    }

    private fun handleValidationFailure(
        sslPinningFailureHostRecord: SSLPinningFailureHostRecord,
        trustSpecs: TrustSpecs,
        serverCACert: X509Certificate
    ) {
        // Holding the lock makes the read-then-write of the throttle map atomic when several
        // distrust tasks run at once.
        lock.withLock {
            LanriLorLog.warn(TAG, "ssl pin validation for host ${sslPinningFailureHostRecord.hostName} failed")
            reporter.reportFailure(sslPinningFailureHostRecord)
            // Only trust specs sourced from pins trigger a recheck. Other sources are still
            // reported and notified.
            if (trustSpecs.source == TrustSpecs.Source.PIN) {
                throttleHost(sslPinningFailureHostRecord.hostName)
            }

            notifyValidationFailure(sslPinningFailureHostRecord.hostName, serverCACert)
        }
    }

    private fun notifyRequestFailure(host: String, cert: X509Certificate) {
        // Posting to the main looper means the context callback runs on the UI thread, whatever
        // thread reported the failure.
        handler.post {
            pinningContext.onSSLPinningRequestFailure(host, cert)
        }
    }

    private fun notifyValidationFailure(host: String, cert: X509Certificate) {
        handler.post {
            pinningContext.onSSLPinningValidationFailure(host, cert)
        }
    }

    private fun runIfNetworkReachable(callback: () -> Unit) {
        val taskFuture = networkCheck.checkReachabilityAsync(REACHABLE_QUEUE)
        LanriLorLog.info(TAG, "runIfNetworkReachable() called ${networkCheck}")
        // A null future means no check was started, so the callback is silently dropped.
        taskFuture?.let {
            it.addSuccessListener(object : SuccessListener<NetworkReachability.Status> {
                override fun onSuccess(status: NetworkReachability.Status?) {
                    LanriLorLog.info(TAG, "runIfNetworkReachable result for: $networkCheck -> $status")
                    // A null status, CONNECTED_UNREACHABLE or UNREACHABLE all drop the callback,
                    // so the failure is neither reported nor throttled.
                    when (status) {
                        NetworkReachability.Status.REACHABLE_VIA_CARRIER_DATA_NETWORK,
                        NetworkReachability.Status.REACHABLE_VIA_LOCAL_AREA_NETWORK -> {
                            // The callback is handed to the distrust queue rather than run on the
                            // listener's thread.
                            TaskQueueManager
                                .getInstance()
                                .submitRunnable(DISTRUST_QUEUE, callback)
                        }
                        else -> {
                            //no-op
                        }
                    }
                }
            })
        }
    }

    override fun recordFailure(host: String, trustSpecs: TrustSpecs, serverCACert: X509Certificate) {
        LanriLorLog.error(TAG, "ssl request for host $host failed")
        state.isCertPinningFailed = false
        notifyRequestFailure(host, serverCACert)
    }

    override fun storeFailure(
        sslPinningFailureHostRecord: SSLPinningFailureHostRecord,
        trustSpecs: TrustSpecs,
        serverCACert: X509Certificate
    ) {
        runIfNetworkReachable {
            handleValidationFailure(sslPinningFailureHostRecord, trustSpecs, serverCACert)
        }
    }

    override fun markHostTrusted(hostname: String) {
        // Zero lets the next failure for this host recheck at once, because any current time minus
        // zero exceeds the window.
        lock.withLock { pendingHosts[hostname] = 0L }
    }

    override fun reportPendingFailures(shouldDelete: Boolean) {
        reporter.reportPendingFailures(shouldDelete)
    }
}
