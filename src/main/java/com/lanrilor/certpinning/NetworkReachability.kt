/*
 * Decides whether the device can reach its configured console host. It reads the active network
 * from ConnectivityManager and, when connected, sends a status message signed with an HMAC header.
 * The response code and headers then map to a Status. checkReachabilityWithCallback is
 * synchronized and merges overlapping checks: a running future is reused, the first check is
 * submitted at once, and later ones are scheduled with a delay. The optional callback receives the
 * status on the worker thread before the future completes.
 */
package com.lanrilor.certpinning

import android.content.Context
import android.net.ConnectivityManager
import androidx.annotation.WorkerThread
import androidx.core.util.Pair
import app.queue.SuccessListener
import app.queue.TaskFuture
import app.queue.TaskQueueManager
import com.lanrilor.core.LanriLorDevice
import com.lanrilor.net.HMACHeader
import com.lanrilor.net.MDMStatusV2Message
import com.lanrilor.sdk.context.SDKContextHolder
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel
import com.lanrilor.util.LanriLorLog
import org.koin.java.KoinJavaComponent
import java.net.MalformedURLException
import java.util.concurrent.Callable

class NetworkReachability {

    enum class Status {
        REACHABLE_VIA_CARRIER_DATA_NETWORK,
        REACHABLE_VIA_LOCAL_AREA_NETWORK,
        CONNECTED_UNREACHABLE,
        UNREACHABLE;

    }

    companion object {
        private var TAG = "NetworkReachability"
        /**
         * Delay applied to every check after the first one.
         */
        private var timeoutMillis = 5000
    }

    /**
     * Stays non-null after the first check, which is why only that first check runs without delay.
     */
    private var pendingCheck : TaskFuture<Status>? = null
    private val context: Context = KoinJavaComponent.get(Context::class.java)

    @WorkerThread
    private fun determineStatus(context: Context): Status {
        val netStatus = getConnectionInfo()
        // The first value is false when there is no active network or it is not connected or
        // connecting.
        if (netStatus.first != true) {
            return Status.UNREACHABLE
        }

        // When the first value is true, the pair comes from the active network, so the type is
        // always set.
        val networkType = netStatus.second!!
        val carrierData = isCarrierDataNetwork(networkType)
        val sdkContext = SDKContextHolder.getInstance()
        val preferences = sdkContext.getConsolePreferences()
        val sdkDataModel: SDKDataModel = KoinJavaComponent.get(SDKDataModel::class.java)
        val bs = sdkDataModel.getHmacToken()
        val awDeviceUid = LanriLorDevice.getAwDeviceUid(context)

        val host = preferences.getString(
            "host",
            "") ?: throw IllegalArgumentException("aw host is null")

        val hmacHeader = HMACHeader.Builder()
            .withData(bs)
            .withPackageName(context.packageName)
            .withDeviceUid(awDeviceUid)
            .build()

        val statusRequest = MDMStatusRequest(awDeviceUid, host, hmacHeader)

        try {
            statusRequest.send()
            val responseStatusCode = statusRequest.responseStatusCode
            // These two codes are treated as unreachable, and the log describes them as a timeout
            // from the console.
            return if (responseStatusCode == 557 || responseStatusCode == 553) {
                LanriLorLog.warn(
                    TAG,
                    "timeout waiting for response ($responseStatusCode) from console, marking unavailable"
                )
                Status.UNREACHABLE
            } else if (statusRequest.hasAwResponseHeader()) {
                LanriLorLog.debug(TAG, "received a correct AW response from console endpoint, marking reachable")
                if (carrierData) {
                    Status.REACHABLE_VIA_CARRIER_DATA_NETWORK
                } else {
                    Status.REACHABLE_VIA_LOCAL_AREA_NETWORK
                }
            } else {
                Status.CONNECTED_UNREACHABLE
            }
        } catch (e1: MalformedURLException) {
            // A malformed URL is rethrown as IllegalArgumentException, so the future fails instead
            // of yielding a status.
            throw IllegalArgumentException("malformed url", e1)
        }

    }

    @Suppress("DEPRECATION")
    private fun isCarrierDataNetwork(networkType: Int): Boolean =
        networkType == ConnectivityManager.TYPE_MOBILE ||
                networkType == ConnectivityManager.TYPE_MOBILE_DUN

    fun checkReachabilityAsync(taskQueue: String): TaskFuture<Status>? = checkReachabilityWithCallback(taskQueue, null)

    @Synchronized
    fun checkReachabilityWithCallback(
        taskQueue: String,
        callback: SuccessListener<Status>?,
    ): TaskFuture<Status>? {
        // Returning the running future means a callback passed by a later caller is never invoked
        // for that check.
        if (pendingCheck != null && pendingCheck?.isDone == false) {
            return pendingCheck
        }

        pendingCheck = if (pendingCheck == null) {
            TaskQueueManager
                .getInstance()
                .submitCallable(taskQueue,
                    Callable<Status> {
                        val status = determineStatus(context)
                        callback?.onSuccess(status)
                        status
                    })
        } else {
            TaskQueueManager
                .getInstance()
                .scheduleCallable(taskQueue,
                    Callable<Status> {
                        val status = determineStatus(context)
                        callback?.onSuccess(status)
                        status
                    }, timeoutMillis.toLong())
        }

        return pendingCheck
    }

    private class MDMStatusRequest(deviceUID: String, host: String, hmacHeader: HMACHeader) :
        MDMStatusV2Message("", deviceUID, host, hmacHeader) {

        /**
         * The probe connects within 2500 ms and waits up to 5000 ms for data.
         */
        override fun getConnectionTimeout(): Int = 2500

        override fun getSoTimeout(): Int = 5000

        override fun getTrustType(): TrustType = TrustType.DEFAULT

        fun hasAwResponseHeader(): Boolean = responseHeaders.containsKey("x-aw-version")
    }

    @Suppress("DEPRECATION")
    fun getConnectionInfo(): Pair<Boolean, Int> {
        // With no active network, the code falls through to return (false, -1).
        context.getSystemService(Context.CONNECTIVITY_SERVICE).let {
            (it as ConnectivityManager).activeNetworkInfo?.apply {
                // The return inside apply exits getConnectionInfo directly with the network's
                // state and type.
                return Pair(this.isConnectedOrConnecting, this.type)
            }
        }
        return Pair(false, -1)
    }
}
