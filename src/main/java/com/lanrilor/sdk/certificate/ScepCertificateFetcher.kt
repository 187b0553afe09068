/*
 * Runs SCEP certificate enrollment for each stored configuration identifier and reports every
 * outcome to registered listeners. getCertificateForAlias loads the configuration, either starts a
 * fresh enrollment or polls a pending one through a per-identifier SCEPEnrollmentHelper, and turns
 * the helper's status into a CertificateFetchResult in resolveEnrollmentStatus. On success the key
 * store is persisted and the per-identifier state is dropped; on pending, scheduleFetch queues a
 * Callable that calls getCertificateForAlias again after the store's retry delay, so polling
 * repeats until success or failure. The helper map and callable map are both keyed by identifier
 * and shared by the fetch path, scheduling and clearEnrollment.
 */
package com.lanrilor.sdk.certificate

import android.text.TextUtils
import android.util.Base64
import android.util.Log
import androidx.annotation.VisibleForTesting
import androidx.annotation.WorkerThread
import com.lanrilor.app.ComponentMarker
import com.lanrilor.gateway.enums.ProxySetupType
import com.lanrilor.sdk.certificate.scep.SCEPEnrollmentDataModel
import com.lanrilor.sdk.certificate.scep.SCEPEnrollmentHelper
import com.lanrilor.sdk.certificate.scep.SCEPEnrollmentStatus
import com.lanrilor.sdk.certificate.scep.SCEPError
import com.lanrilor.sdk.certificate.scep.SCEPKeyStore
import com.lanrilor.sdk.certificate.scep.logging.SCEPLoggerRegistry
import com.lanrilor.sdk.certificate.scep.network.SCEPDataRequest
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModelImpl
import com.lanrilor.storage.CertificateMigrator
import com.lanrilor.storage.ScepEnrollmentInfoStore
import com.lanrilor.util.LanriLorLog
import com.lanrilor.util.ByteConverter
import com.lanrilor.util.RandomGenerator
import app.queue.TaskQueueManager
import org.json.JSONException
import org.json.JSONObject
import org.koin.core.KoinComponent
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import java.util.Collections
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap

/**
 * [ScepCertificateFetcher] to handle SCEP certificate fetching
 * Certificate Fetch request is initiated from an all-together different
 * thread executed in a separate queue provided by [TaskQueueManager] component
 */
@ComponentMarker
class ScepCertificateFetcher constructor(
    scepEnrollmentHelperMap: ConcurrentHashMap<String, SCEPEnrollmentHelper>? = null,
    certFetchCallableMap: ConcurrentHashMap<String, Callable<CertificateFetchResult>>? = null,
    taskQueue: TaskQueueManager? = null
) : CertificateRepository, KoinComponent {


    /**
     * Both stores are resolved from Koin when the instance is built, so Koin must be started
     * before construction.
     */
    private val certificateStore: CertificateMigrator = getKoin().get()
    private val scepStore: ScepEnrollmentInfoStore = getKoin().get()
    /**
     * Listener set backed by a ConcurrentHashMap, so adding the same listener twice keeps one
     * entry and it is notified once.
     */
    private val statusListeners: MutableSet<CertificateFetchListener>
    /**
     * One enrollment helper per identifier, kept between enroll and later poll calls for that
     * identifier until clearEnrollment removes it.
     */
    private val enrollmentHelpers: ConcurrentHashMap<String, SCEPEnrollmentHelper>
    /**
     * The callable most recently scheduled for each identifier; isFetching and clearEnrollment
     * read it, and scheduleFetch overwrites it.
     */
    private val fetchCallables: ConcurrentHashMap<String, Callable<CertificateFetchResult>>
    private val taskQueue: TaskQueueManager

    /**
     * Passed-in maps and queue are used as given, otherwise fresh ones and the shared
     * TaskQueueManager instance are used, which lets tests inject their own.
     */
    init {
        statusListeners = Collections.newSetFromMap(ConcurrentHashMap())
        enrollmentHelpers = scepEnrollmentHelperMap ?: ConcurrentHashMap()
        fetchCallables = certFetchCallableMap ?: ConcurrentHashMap()
        this.taskQueue = taskQueue ?: TaskQueueManager.getInstance()
        SCEPLoggerRegistry.registerLogger(AndroidScepLogger())
    }


    @WorkerThread
    override fun getCertificate(): CertificateFetchResult {
        // This overload always fails as unsupported; fetches go through getCertificateForAlias.
        return CertificateFetchResult(
            CertificateFetchResult.Status.FAILURE,
            null,
            CertificateFetchResult.ERROR_UNSUPPORTED,
            null
        )
    }

    /**
     * Each identifier the store reports as pending gets an immediate fetch, because a delay of 0
     * makes scheduleFetch use submitCallable instead of scheduleCallable.
     */
    override fun clearCache() {
        scepStore.getPendingIdentifiers().forEach {
            scheduleFetch(it, 0)
        }
    }

    /**
     * True when the store holds a private key for any identifier, not a specific one.
     */
    override fun isEnrolled(): Boolean {
        return scepStore.hasAnyPrivateKey()
    }

    /**
     * Adds a status listener to receive status updates for certificate enrollment.
     */
    override fun addListener(certificateFetchStatusListener: CertificateFetchListener) {
        statusListeners.add(certificateFetchStatusListener)
    }

    /**
     * Writes a value on the ScepEnrollmentInfoStore class rather than on scepStore, so it applies
     * to every fetcher; the seconds are only widened to Long here.
     */
    override fun setPollInterval(retryIntervalSeconds: Int) {
        ScepEnrollmentInfoStore.retryIntervalSeconds = retryIntervalSeconds.toLong()
    }

    override fun isFetching(): Boolean {
        // The result is true when at least one tracked callable is still queued.
        // With no tracked callables the queue is not consulted at all.
        return if (fetchCallables.size > 0) {
            // The loop does not stop early; once foundRunnableInQueue is true the OR keeps it true
            // for the rest of the elements.
            val callables = fetchCallables.elements()
            var foundRunnableInQueue = false
            for (call in callables) {
                // If we find a single runnable in the queue, then we also still deem it as "fetching" even if all other tasks have been executed.
                if (!taskQueue.isNotQueued("FetchCertificate", call) || foundRunnableInQueue) {
                    foundRunnableInQueue = true
                }
            }
            foundRunnableInQueue
        } else {
            false
        }
    }

    /**
     * A private key for the identifier is what getCertificateForAlias uses to choose polling over
     * a fresh enrollment.
     */
    override fun hasCertificate(alias: String): Boolean {
        return scepStore.hasPrivateKey(alias)
    }

    /**
     * Removes a status listener to stop receiving status updates for certificate enrollment.
     */
    override fun removeListener(certificateFetchStatusListener: CertificateFetchListener) {
        statusListeners.remove(certificateFetchStatusListener)
    }

    /**
     * Like setPollInterval, this sets a class-level value on ScepEnrollmentInfoStore shared by all
     * instances.
     */
    override fun setRetryCount(maxRetryCount: Int) {
        ScepEnrollmentInfoStore.maxAttempts = maxRetryCount
    }

    /**
     * Initializes a certificate fetch process.
     *
     * @param identifier  Key of the SCEP enrollment configuration.
     * This will be used to fetch any pending certificate info, if such data exists.
     *
     */
    @WorkerThread
    override fun getCertificateForAlias(identifier: String): CertificateFetchResult {
        // The configuration lookup comes before the empty check, so an empty identifier with no
        // stored configuration yields ERROR_CERTIFICATE_MISSING rather than
        // ERROR_INVALID_ARGUMENT.
        val config = scepStore.getEnrollmentInfo(identifier)
        val result =
            if (config == null) notFoundResult()
            else if (TextUtils.isEmpty(identifier)) missingIdentifierResult()
            else {
                // With a private key already stored the pending transaction is polled; without one
                // a new enrollment is sent.
                val fetchResult = if (hasCertificate(identifier)) {
                    pollEnrollment(identifier, config)
                } else {
                    // Direct connection is set on the shared SCEPDataRequest instance before each
                    // network call, from isMagProxyEnabled.
                    SCEPDataRequest.getInstance().setUseDirectConnection(isMagProxyEnabled())
                    // An existing helper is reused and written back so a later poll for the same
                    // identifier finds it.
                    val enrollmentHelper = enrollmentHelpers[identifier] ?: SCEPEnrollmentHelper()
                    enrollmentHelpers[identifier] = enrollmentHelper
                    // Each enrollment gets a newly generated password from generatePassword.
                    enrollmentHelper.enroll(config, generatePassword())
                    resolveEnrollmentStatus(identifier, enrollmentHelper)
                }

                // SUCCESS stores the certificate and then clears state; PENDING queues another
                // fetch after getMillisUntilRetry; FAILURE and anything else clear the stored
                // enrollment, so the next call starts over.
                if (fetchResult.status === CertificateFetchResult.Status.SUCCESS) {
                    storeCertificate(identifier, fetchResult)
                    clearEnrollment(identifier)
                } else if (fetchResult.status === CertificateFetchResult.Status.PENDING) {
                    scheduleFetch(identifier, scepStore.getMillisUntilRetry(identifier))
                } else {
                    clearEnrollment(identifier)
                }
                fetchResult
            }

        // Listeners are notified for every outcome, including the early not-found and
        // missing-identifier failures.
        notifyListeners(result)
        return result
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun clearEnrollment(identifier: String) {
        enrollmentHelpers.remove(identifier)
        scepStore.removeEnrollment(identifier)
        val callbackForFetch = fetchCallables[identifier]
        if (callbackForFetch != null) {
            taskQueue.enqueueCallable(
                "FetchCertificate",
                callbackForFetch
            )
        }
        fetchCallables.remove(identifier)
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    @Throws(
        CertificateException::class,
        NoSuchAlgorithmException::class,
        KeyStoreException::class,
        IOException::class,
        JSONException::class
    )
    /**
     * Serialises the whole key store, key and certificate together, with its own password, and
     * returns it as JSON with the keys Pkcs12 and Password.
     */
    fun keyStoreToJson(scepKeyStore: SCEPKeyStore): JSONObject {
        val streamResult = ByteArrayOutputStream()
        scepKeyStore.keyStore.store(streamResult, scepKeyStore.password)
        //Base64 encoded PKCS12 keystore, keeping the key along with the certificate
        val base64EncodedP12 = Base64.encodeToString(streamResult.toByteArray(), Base64.NO_WRAP)
        val jsonObject = JSONObject()
        jsonObject.put("Pkcs12", base64EncodedP12)
        // The password is written in plain text next to the key store so a reader of the JSON can
        // open it.
        jsonObject.put("Password", String(scepKeyStore.password))
        return jsonObject
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun scheduleFetch(identifier: String, delay: Long) {
        val currentFetchCall = fetchCallables[identifier]
        if (currentFetchCall != null) {
            taskQueue.enqueueCallable(
                "FetchCertificate",
                currentFetchCall
            )
        }
        val newFetchCallable = createFetchCallable(identifier)
        fetchCallables[identifier] = newFetchCallable
        if (delay > 0) {
            taskQueue.scheduleCallable(
                "FetchCertificate",
                newFetchCallable,
                delay
            )
        } else {
            taskQueue.submitCallable(
                "FetchCertificate",
                newFetchCallable
            )
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun pollEnrollment(
        identifier: String,
        scepEnrollmentData: SCEPEnrollmentDataModel
    ): CertificateFetchResult {
        // The attempt limit is checked before the retry interval. An exhausted transaction
        // therefore fails with ERROR_TIMEOUT even if its interval has not yet elapsed.
        if (scepStore.isAttemptLimitReached(identifier)) {
            // Spaces inside the second string literal are part of the logged message.
            LanriLorLog.debug(
                TAG,
                "Could not fetch a pending certificate using SCEP. Max retry limit reached \n" +
                        "                     for the same transaction ID. Next fetch will result in a new certificate fetch."
            )
            //Retry attempts are exhausted: drop the pending info so the next fetch starts over
            scepStore.clearPendingInfo(identifier)
            return CertificateFetchResult(
                CertificateFetchResult.Status.FAILURE,
                null,
                CertificateFetchResult.ERROR_TIMEOUT,
                buildRetryData(identifier)
            )
        }

        if (!scepStore.isRetryDue(identifier)) {
            val retryData = buildRetryData(identifier)
            LanriLorLog.debug(
                TAG,
                "SCEP certificate fetch: retry interval has not been reached. Time remaining: "
                        + retryData.timeRemainingForNextRetryAttempt
                        + " ms"
            )
            //Still within the retry interval, so the fetch stays pending
            return CertificateFetchResult(
                CertificateFetchResult.Status.PENDING,
                null,
                CertificateFetchResult.ERROR_PENDING_RETRY,
                retryData
            )
        }
        // Pending info saved from the earlier PENDING response lets the helper poll the same
        // transaction instead of enrolling again.
        val pendingInfo = scepStore.getPendingInfo(identifier)
        SCEPDataRequest.getInstance().setUseDirectConnection(isMagProxyEnabled())
        // Created when absent, for example after clearEnrollment removed it while the store still
        // holds the pending info.
        var enrollmentHelper = enrollmentHelpers[identifier]
        if (enrollmentHelper == null) {
            enrollmentHelper = SCEPEnrollmentHelper()
            enrollmentHelpers[identifier] = enrollmentHelper
        }
        enrollmentHelper.poll(scepEnrollmentData, generatePassword(), pendingInfo)
        return resolveEnrollmentStatus(identifier, enrollmentHelper)
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun resolveEnrollmentStatus(
        identifier: String,
        scepEnrollmentHelper: SCEPEnrollmentHelper
    ): CertificateFetchResult {
        when (scepEnrollmentHelper.enrollmentStatus) {
            SCEPEnrollmentStatus.SUCCESS -> {
                LanriLorLog.debug(TAG, "SCEP enrollment successful.")
                // Writing the JSON does not change the keystore, so the keystore is passed on as
                // it is.
                return try {
                    val result = keyStoreToJson(scepEnrollmentHelper.scepKeyStore)
                    val successResponse = CertificateFetchResponse.KeyStoreResponse(
                        identifier,
                        scepEnrollmentHelper.scepKeyStore.keyStore
                    )
                    CertificateFetchResult(
                        CertificateFetchResult.Status.SUCCESS,
                        result,
                        0,
                        null,
                        successResponse
                    )
                } catch (e: Exception) {
                    Log.e(TAG, "Error converting SCEP keystore to JSON : " + e.message, e)
                    CertificateFetchResult(
                        CertificateFetchResult.Status.FAILURE,
                        null,
                        CertificateFetchResult.ERROR_KEYSTORE,
                        null
                    )
                }
            }
            SCEPEnrollmentStatus.FAILURE -> {
                val scepError = scepEnrollmentHelper.scepError
                LanriLorLog.warn(
                    TAG, "SCEP enrollment failed. Error: " + scepError.errorDescription
                            + "  code: " + scepError.errorCode
                )

                //On a network error while a certificate already exists on the device,
                //report the fetch as pending instead of failed
                return if (scepError.errorCode == SCEPError.NETWORK_ERROR.errorCode
                    && hasCertificate(identifier)
                )
                    // Example: NETWORK_ERROR with a stored private key gives PENDING, so
                    // getCertificateForAlias schedules a retry; NETWORK_ERROR without one gives
                    // ERROR_NETWORK; any other error code gives ERROR_SERVER.
                    CertificateFetchResult(
                        CertificateFetchResult.Status.PENDING,
                        null,
                        0,
                        buildRetryData(identifier)
                    )
                else
                    CertificateFetchResult(
                        CertificateFetchResult.Status.FAILURE,
                        null,
                        if (scepError.errorCode == SCEPError.NETWORK_ERROR.errorCode) CertificateFetchResult.ERROR_NETWORK
                        else CertificateFetchResult.ERROR_SERVER,
                        null
                    )
            }
            SCEPEnrollmentStatus.PENDING -> {
                LanriLorLog.debug(TAG, "SCEP enrollment pending.")
                // Saved only when the helper supplied pending info; pollEnrollment reads it back
                // on the next attempt.
                scepEnrollmentHelper.scepPendingInfo?.let { pendingInfo ->
                    scepStore.updatePendingInfo(
                        identifier,
                        pendingInfo
                    )
                }
                // The retry data is built after the update, so remaining attempts and delay
                // reflect the store's state after this response.
                return CertificateFetchResult(
                    CertificateFetchResult.Status.PENDING,
                    null,
                    0,
                    buildRetryData(identifier)
                )
            }
            else -> {
                LanriLorLog.error(TAG, "Invalid SCEP enrollment status.")
                return CertificateFetchResult(
                    CertificateFetchResult.Status.FAILURE,
                    null,
                    CertificateFetchResult.ERROR_INVALID_RESPONSE,
                    null
                )
            }
        }
    }

    private fun missingIdentifierResult(): CertificateFetchResult {
        return CertificateFetchResult(
            CertificateFetchResult.Status.FAILURE,
            null,
            CertificateFetchResult.ERROR_INVALID_ARGUMENT,
            null
        )
    }

    private fun notFoundResult(): CertificateFetchResult {
        return CertificateFetchResult(
            CertificateFetchResult.Status.FAILURE,
            null,
            CertificateFetchResult.ERROR_CERTIFICATE_MISSING,
            null
        )
    }

    /**
     * Combines remaining attempts and milliseconds until the next retry from the store, used in
     * PENDING and timeout results.
     */
    private fun buildRetryData(identifier: String): PendingRetryDataModel {
        return PendingRetryDataModel(
            scepStore.getRemainingAttempts(identifier),
            scepStore.getMillisUntilRetry(identifier)
        )
    }

    /**
     * The callable re-enters getCertificateForAlias, so a queued retry runs the full fetch path
     * including listener notification and further scheduling.
     */
    private fun createFetchCallable(identifier: String): Callable<CertificateFetchResult> {
        return Callable {
            getCertificateForAlias(identifier)
        }
    }

    private fun generatePassword(): CharArray {
        // 16 random bytes are hex-encoded; at two hex digits per byte that is a 32-character
        // password.
        val randomBytes = RandomGenerator.generateRandomBytes(16)
        return ByteConverter.bytesToHex(randomBytes).toCharArray()
    }

    private fun notifyListeners(result: CertificateFetchResult) {
        statusListeners.forEach {
            it.onCertificateFetched(result)
        }
    }

    /**
     * True only when the device is registered and the proxy setup type is MAG; both values come
     * from a new SDKDataModelImpl on each call.
     */
    private fun isMagProxyEnabled(): Boolean {
        val sdkDataModel = SDKDataModelImpl()
        return sdkDataModel.isDeviceRegistered() && sdkDataModel.proxySetupType == ProxySetupType.MAG
    }

    /**
     * Writes the response only when it exists and the store marks this identifier for key store
     * storage; any exception is logged and swallowed, so the caller still clears the enrollment
     * and reports SUCCESS.
     */
    private fun storeCertificate(uriName: String, certificateFetchResult: CertificateFetchResult) {
        try {
            val isStoredInKeyStore = scepStore.isStoredInKeystore(uriName)
            certificateFetchResult.certificateFetchResponse?.let {
                if (isStoredInKeyStore) {
                    certificateStore.storeFetchResponse(it)
                }
            }
        } catch (e: Exception) {
            LanriLorLog.error(TAG, "Exception while storing certificate", e)
        }
    }



    companion object {
        /**
         * Log tag shared by the LanriLorLog and Log calls in this class.
         */
        private var TAG = "SCEPCertificateFetcher"
    }

}
