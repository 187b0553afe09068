/*
 * Routes SDK log requests into a shared log pipeline and retriever, and schedules the end of timed
 * log collection. initializeLogger must run first: it builds the pipeline and the retriever, and
 * every public entry point except initializeLogger and the two getters returns early until then.
 * requestLogs and submitLogRequest build a request and pass it to dispatchLogRequest, which
 * reconfigures the pipeline, saves the request and hands it to the retriever. For timed requests,
 * the period, level and timestamp are stored in default shared preferences and a delayed one-time
 * unique WorkManager job is enqueued. finishPendingRequest later reads those keys back, clears
 * them and cancels the request on the retriever.
 */
package com.lanrilor.log

import android.content.Context
import android.preference.PreferenceManager
import android.util.Log
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.await
import com.lanrilor.log.BaseLogRequest.RequestConstants.Companion.ACTION_REGULAR
import com.lanrilor.log.BaseLogRequest.RequestConstants.Companion.ACTION_TIMED
import com.lanrilor.log.api.LogRequestListener
import com.lanrilor.log.impl.DefaultLogPipeline
import com.lanrilor.log.impl.DefaultLogRetriever
import com.lanrilor.log.impl.RollingFileAggregator
import com.lanrilor.sdk.LanriLorSDKConstants
import com.lanrilor.util.LanriLorLog
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

object SDKLogManager {

    const val SDK_LOGS_DIR_NAME = "sdk_logs"
    /**
     * An 8 KiB buffer size, applied only to the schema of timed requests.
     */
    private const val LOG_BUFFER_SIZE = 8 * 1024
    /**
     * Set by the first initializeLogger call in either branch, so later calls do nothing. In the
     * package-list branch the pipeline is never built, so isPipelineReady stays false.
     */
    private var initialized = false
    private lateinit var defaultLogPipeline: DefaultLogPipeline
    private lateinit var defaultLogRetriever: DefaultLogRetriever

    /**
     * Used to Schedule a Job to complete pending log upload request
     */
    private fun scheduleCompletionIfNeeded(context: Context, logRequest: LogRequest? = null) {
        // Only timed requests get a completion job; a null request or a regular one schedules
        // nothing.
        if (logRequest != null) {
            if (logRequest.action == ACTION_TIMED) {
                scheduleLogCompletionJob(context, logRequest)
            }
        }
    }

    /**
     * Used to verify a log completion job can be pushed for the request.
     *
     * @return false if an unfinished job exists for the same period and level, otherwise true.
     */
    private fun canEnqueueRequest(context: Context, logRequest: LogRequest): Boolean {
        val workManager = WorkManager.getInstance(context.applicationContext)
        // runBlocking blocks the calling thread until the WorkManager query finishes.
        val existingJobs = runBlocking {
            workManager.getWorkInfosForUniqueWork(TIMED_LOG_WORK_NAME).await()
        }
        // Only the first WorkInfo is checked, because the work is enqueued as unique work under
        // one name.
        if (existingJobs.isNotEmpty()) {
            val workInfo = existingJobs[0]
            val state = workInfo.state
            if (!state.isFinished) {
                val prefs = PreferenceManager.getDefaultSharedPreferences(context)
                val period = prefs.getInt(KEY_LOG_PERIOD, 0)
                val level = prefs.getInt(KEY_LOG_LEVEL, 0)
                // For example, with an unfinished job and stored values 300/4, a request of 300/4
                // is refused, while 600/4 is allowed and the REPLACE policy swaps out the old job.
                if (period == logRequest.duration && level == logRequest.level) {
                    return false
                }
            }
        }
        return true
    }

    private fun cancelLogCompletionJob(context: Context) {
        LanriLorLog.debug(TAG,
                "cancelling Job for log completion")
        WorkManager.getInstance(context)
                .cancelUniqueWork(TIMED_LOG_WORK_NAME)
    }

    fun finishPendingRequest(context: Context, cancelJob: Boolean = false) {
        if (!isPipelineReady()) {
            return
        }
        // Rebuilds the timed request from the stored preferences; any missing key reads as 0.
        val request = LogRequest(context)
        request.action = ACTION_TIMED
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        request.timestamp = prefs.getLong(KEY_LOG_REQUEST_ID, 0)
        request.duration = prefs.getInt(KEY_LOG_PERIOD, 0)
        request.level = prefs.getInt(KEY_LOG_LEVEL, 0)
        // Keys are removed only after they are read. Clearing them also lets dispatchLogRequest
        // accept the same period and level again.
        prefs.edit().remove(KEY_LOG_PERIOD).remove(KEY_LOG_LEVEL).remove(
                KEY_LOG_REQUEST_ID).apply()
        defaultLogRetriever.cancelRequest(request)
        // resumePendingRequest passes true only when the stored work is not yet finished.
        if (cancelJob) {
            cancelLogCompletionJob(context)
        }
    }

    private fun scheduleLogCompletionJob(context: Context, pendingRequest: LogRequest) {
        LanriLorLog.debug(TAG,
                "Setting Job for log completion")
        val workManager = WorkManager.getInstance(context.applicationContext)
        if (canEnqueueRequest(context, pendingRequest)) {
            // store the pending request details in Prefs
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = prefs.edit()
            editor.putLong(KEY_LOG_REQUEST_ID, pendingRequest.timestamp)
            editor.putInt(KEY_LOG_PERIOD, pendingRequest.duration)
            editor.putInt(KEY_LOG_LEVEL, pendingRequest.level)
            editor.apply()
            // The delay is the duration in seconds, so a duration of 300 runs the worker after
            // five minutes.
            val request = OneTimeWorkRequestBuilder<CancelLogCollection>()
                    .setInitialDelay(
                            pendingRequest.duration.toLong(),
                            TimeUnit.SECONDS
                    )
                    .build()
            workManager.enqueueUniqueWork(
                    TIMED_LOG_WORK_NAME,
                    ExistingWorkPolicy.REPLACE,
                    request
            )
        }
    }

    private fun getPendingTimedRequest(context: Context): WorkInfo? {
        val workManager = WorkManager.getInstance(context.applicationContext)
        val existingJobs = runBlocking {
            workManager.getWorkInfosForUniqueWork(TIMED_LOG_WORK_NAME).await()
        }
        return if (existingJobs.isNotEmpty()) existingJobs[0] else null
    }

    /**
     * A reflection check on the lateinit property; it becomes true only when the pipeline is built
     * in initializeLogger.
     */
    private fun isPipelineReady(): Boolean = ::defaultLogPipeline.isInitialized

    private fun resumePendingRequest(context: Context) {
        val pendingRequest = LogRequest(context)
        // Nothing happens unless the request has uploadToConsole set.
        if (pendingRequest.uploadToConsole) {
            if (pendingRequest.isExpired()) {
                // Cancel logging
                val workInfo = getPendingTimedRequest(context) ?: return
                val state = workInfo.state
                if (!state.isFinished) {
                    finishPendingRequest(context, true)
                }
            } else {
                // Resume logging
                CoroutineScope(Dispatchers.Default).launch {
                    submitLogRequest(context, pendingRequest, true)
                }
            }
        }
    }

    private fun configureLogPipeline(context: Context, logRequest: LogRequest? = null) {
        // A timed request takes its minimum level from the request and uses the buffered schema.
        // Otherwise the level comes from the provider's logging profile modeCode, with the default
        // schema.
        if (logRequest != null && logRequest.action == ACTION_TIMED) {
            defaultLogPipeline.filter = MinLevelFilter(logRequest.level)
            defaultLogPipeline.aggregator.setSchema(LogSchema(
                context.filesDir.path + File.separator + SDK_LOGS_DIR_NAME,
                bufferSize = LOG_BUFFER_SIZE
            ))
        } else {
            val logLevel: Int = LogInfoProviderHolder.getProvider().getLoggingProfile(context).modeCode
            defaultLogPipeline.filter = MinLevelFilter(logLevel)
            defaultLogPipeline.aggregator.setSchema(
                LogSchema(context.filesDir.path + File.separator + SDK_LOGS_DIR_NAME))
        }
        // Schedules the completion job only for action 2 requests, after the pipeline is
        // reconfigured.
        scheduleCompletionIfNeeded(context, logRequest)
    }

    /**
     * @param logPeriod - Used to determine request action. if <= 60 then regular logs. If > 60 its questionnaire mode
     */
    @Synchronized
    fun requestLogs(
        context: Context,
        logPeriod: Int,
        logLevel: Int,
        uploadToConsole: Boolean) {
        if (!isPipelineReady()) {
            return
        }
        val logRequest = LogRequest(context)
        // For example, a period of 60 gives a regular request, and 61 gives a timed request
        // lasting 61 seconds.
        if (logPeriod <= 60) {
            // Its a regular log request
            logRequest.action = ACTION_REGULAR
        } else {
            // Its a timed log request
            logRequest.action = ACTION_TIMED
            logRequest.duration = logPeriod
            logRequest.level = logLevel
            // A zero start time makes dispatchLogRequest stamp both startLoggingTime and timestamp
            // with the current time.
            logRequest.startLoggingTime = 0
        }
        logRequest.setRequestCompleted(false)
        logRequest.uploadToConsole = uploadToConsole
        dispatchLogRequest(
            context,
            logRequest,
            LogInfoProviderHolder.getProvider().getLogRequestListenerImpl(context, null)
        )
    }

    @JvmOverloads
    fun dispatchLogRequest(
        context: Context,
        logRequest: LogRequest? = null,
        logRequestListener: LogRequestListener? = null,
        isAppStart: Boolean = false
    ) {
        if (!isPipelineReady()) {
            return
        }
        // Rejects a timed request whose period and level match the stored ones. The check is
        // skipped when isAppStart is set, so a resumed request is not rejected for matching the
        // values stored for it.
        if (logRequest != null
            && logRequest.action == ACTION_TIMED
            && !isAppStart) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val period = prefs.getInt(KEY_LOG_PERIOD, 0)
            val level = prefs.getInt(KEY_LOG_LEVEL, 0)
            if (period == logRequest.duration && level == logRequest.level) {
                // same request toggled do nothing and return
                return
            }
        }
        if (logRequest != null) {
            // Times are stamped only when startLoggingTime is 0; a request that already has a
            // start time keeps it.
            if (logRequest.startLoggingTime == 0L) {
                logRequest.startLoggingTime = System.currentTimeMillis()
                // update the earlier timestamp with new timestamp
                logRequest.timestamp = System.currentTimeMillis()
            }
        }
        // Configuring first means the filter and schema are in place, and any completion job is
        // scheduled, before the request is saved and processed.
        configureLogPipeline(context = context, logRequest = logRequest)
        logRequest?.save()
        defaultLogRetriever.processRequest(
            logRequest = logRequest ?: BaseLogRequest(),
            logRequestListener = logRequestListener
                ?: LogInfoProviderHolder.getProvider().getLogRequestListenerImpl(context, null),
        )
    }

    @Synchronized
    fun initializeLogger(context: Context) {
        LanriLorLog.debug(TAG,
                "initializeLogger() called")

        // The defaults are an INFO minimum level, timestamp formatting and a rolling file
        // aggregator over the sdk_logs directory without the timed buffer size.
        val minLevelFilter = MinLevelFilter(Log.INFO)
        val timestampLogFormatter = TimestampLogFormatter()
        val logDirPath = context.filesDir.path + File.separator + SDK_LOGS_DIR_NAME
        val minimalSchema = LogSchema(logDirPath)
        val rollingFileAggregator = RollingFileAggregator(minimalSchema)
        initializeLogger(
                context,
                minLevelFilter,
                timestampLogFormatter,
                rollingFileAggregator
        )
    }

    @Synchronized
    fun initializeLogger(
        context: Context,
        filter: MinLevelFilter,
        template: LogTemplate<String>,
        aggregator: RollingLogPipeline
    ) {
        LanriLorLog.debug(TAG,
                "initializeLogger() called: $initialized")
        if (!initialized) {
            // The pipeline is built only when the package name is absent from PACKAGE_NAMES.
            // Otherwise the aggregator's files are queried over the range 0 to now on a background
            // coroutine.
            if (!LanriLorSDKConstants.PACKAGE_NAMES.contains(context.packageName)) {
                defaultLogPipeline = DefaultLogPipeline(
                        filter,
                        template,
                        aggregator
                )
                defaultLogPipeline.start()
                // This order matters: the pipeline is started, the handler is installed, and
                // LanriLorLog output is routed to the aggregator before the retriever is created.
                // resumePendingRequest comes last because it may call finishPendingRequest or
                // dispatchLogRequest, which need the retriever.
                defaultLogPipeline.installUncaughtHandler()
                LanriLorLog.setAppender(
                        defaultLogPipeline.aggregatorAppender
                )
                defaultLogRetriever = DefaultLogRetriever(defaultLogPipeline)
                // Check existing pending request
                resumePendingRequest(context)
            } else {
                CoroutineScope(Dispatchers.Default).launch {
                    val logFiles = aggregator.query(
                            LogSelection.TimeRangeSelection(
                                    0,
                                    System.currentTimeMillis()
                            )
                    )
                    // A null query result counts as zero files.
                    val logs = logFiles?.size ?: 0
                    LanriLorLog.debug(TAG,
                            "Aggregator has $logs files")

                    if (logs != 0) {
                        LanriLorLog.debug(TAG,
                                "Started clearing sdk logs")
                        // Called with the same 0-to-now range as the query, and followed by close,
                        // only when at least one file was found.
                        aggregator.accepts(LogSelection.TimeRangeSelection(0, System.currentTimeMillis()))
                        aggregator.close()
                    }
                }
            }
            initialized = true
        }
    }

    /**
     * Reading the lateinit property before initialization throws
     * UninitializedPropertyAccessException; the same applies to getLogRetriever.
     */
    fun getLogPipeline(): DefaultLogPipeline {
        return defaultLogPipeline
    }

    fun getLogRetriever(): DefaultLogRetriever {
        return defaultLogRetriever
    }

    fun setLogLevel(logLevel: Int) {
        if (!isPipelineReady()) {
            return
        }
        val filter = defaultLogPipeline.filter
        // Only a MinLevelFilter is adjusted. configureLogPipeline installs a new filter on every
        // dispatch, so this level holds only until the next request.
        if (filter is MinLevelFilter) {
            filter.logLevel = logLevel
        }
    }

    @JvmOverloads
    suspend fun submitLogRequest(
        context: Context,
        logRequest: LogRequest,
        isAppStart: Boolean = false
    ): List<String>? {
        if (!isPipelineReady()) {
            return null
        }
        // Suspends until the provider's listener, which is given this continuation, resumes it
        // with the result list.
        return suspendCoroutine { cont ->
            dispatchLogRequest(
                context,
                logRequest,
                LogInfoProviderHolder.getProvider().getLogRequestListenerImpl(context, cont),
                isAppStart)
        }
    }

    /**
     * The single unique-work name shared by enqueueing, querying and cancelling the completion
     * job.
     */
    private const val TIMED_LOG_WORK_NAME = "TimedLogCollector"
    /**
     * Keys in the default shared preferences that hold the pending timed request between
     * scheduling and completion.
     */
    const val KEY_LOG_REQUEST_ID = "logRequestId"
    const val KEY_LOG_PERIOD = "logPeriod"
    const val KEY_LOG_LEVEL = "logLevel"
    private const val TAG = "SDKLogRetriever"
}
