/*
 * Serves log requests by turning each one into tasks on a single queue, which one coroutine on the
 * IO dispatcher drains in the order they were added. A regular request receives the files from a
 * time-range query once. A timed request is also registered in pendingListeners, which makes the
 * aggregator's onWrite hook queue each written file to it until it is cancelled. Every path that a
 * listener accepts through onFileReady is passed back to the aggregator as a PathSelection.
 * updateAggregatorConfig follows each change to pendingListeners, so the hook is installed only
 * while timed listeners remain.
 */
package com.lanrilor.log.impl

import com.lanrilor.log.BaseLogRequest
import com.lanrilor.log.BaseLogRequest.RequestConstants.Companion.ACTION_REGULAR
import com.lanrilor.log.BaseLogRequest.RequestConstants.Companion.ACTION_TIMED
import com.lanrilor.log.LogSelection
import com.lanrilor.log.api.LogPipeline
import com.lanrilor.log.api.LogRequestListener
import com.lanrilor.log.api.LogRetriever
import com.lanrilor.sdk.LanriLorSDKException
import com.lanrilor.util.LanriLorLog
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class DefaultLogRetriever(private val logManager: LogPipeline): LogRetriever {
    /**
     * The running worker coroutine, or null when idle; it is read and written only under this
     * object's lock, so at most one worker drains the queue at a time.
     */
    private var taskJob: Job? = null
    /**
     * A concurrent queue lets the queue methods add tasks while the worker polls, without sharing
     * a lock for the queue itself.
     */
    private val taskQueue = ConcurrentLinkedQueue<Task>()

    private sealed class Task {
        class ConsoleTask(val request: BaseLogRequest, val logRequestListener: LogRequestListener): Task()
        class FileTask(val filePath: String, val request: BaseLogRequest, val logRequestListener: LogRequestListener): Task()
        class DeferredFileTask(val filePath: () -> String?, val request: BaseLogRequest, val logRequestListener: LogRequestListener): Task()
        class ReportTask(val th: Throwable, val request: BaseLogRequest, val logRequestListener: LogRequestListener): Task()
    }

    /**
     * Keyed by the request object, so registering an equal request again replaces its listener. It
     * is read and written only inside synchronized code.
     */
    private val pendingListeners = HashMap<BaseLogRequest, LogRequestListener>()

    /**
     * Errors reach the listener on the worker coroutine, in queue order with the other tasks.
     */
    private fun reportError(task: Task.ReportTask) {
        task.logRequestListener.onError(task.th)
    }

    @Throws(LanriLorSDKException::class)
    private fun processDeferredFile(task: Task.DeferredFileTask) {
        // The path lambda runs here on the worker, so it reflects the aggregator after all earlier
        // tasks have run; a null path skips the file but not the completion below.
        task.filePath.invoke()?.let { path ->
            if (task.logRequestListener.onFileReady(path, task.request)) {
                logManager.aggregator.accepts(LogSelection.PathSelection(path))
            }
        }
        // Action 2 requests complete only here, after cancellation; action 1 completes in
        // processConsoleTask.
        if (task.request.action == ACTION_TIMED) {
            task.logRequestListener.onComplete()
        }
    }

    @Throws(LanriLorSDKException::class)
    private fun processFile(task: Task.FileTask) {
        // The file is handed back to the aggregator only if the listener returns true from
        // onFileReady.
        if (task.logRequestListener.onFileReady(task.filePath, task.request)) {
            logManager.aggregator.accepts(LogSelection.PathSelection(task.filePath))
        }
    }

    @Throws(LanriLorSDKException::class)
    private fun processConsoleTask(task: Task.ConsoleTask) {
        // A null query result sends no files, yet action 1 still gets onComplete.
        collectLogFiles(task.request)?.forEach {
            if (task.logRequestListener.onFileReady(it, task.request)) {
                logManager.aggregator.accepts(LogSelection.PathSelection(it))
            }
        }

        if (task.request.action == ACTION_REGULAR) {
            task.logRequestListener.onComplete()
        }
    }

    /**
     * Queries everything from time 0 up to now. If that query returns null, the extra file below
     * is also dropped, because outputFiles stays null.
     */
    private fun collectLogFiles(request: BaseLogRequest): MutableList<String>? {
        val selection = LogSelection.TimeRangeSelection(0L, System.currentTimeMillis())
        val batch = logManager.aggregator.query(selection)

        val outputFiles = batch?.toMutableList()

        // Action 1 also gets the first file of the full selection, possibly a duplicate of one
        // already listed.
        if (request.action == ACTION_REGULAR) {
            logManager.aggregator.query(LogSelection.AllSelection)?.firstOrNull()?.let {
                outputFiles?.add(it)
            }
        }

        return outputFiles
    }

    @Synchronized
    private fun hasMoreTasks(): Boolean {
        val more = taskQueue.isNotEmpty()
        // Clearing the job under the same lock used by startTaskExecutor means that a task added
        // just after the queue is found empty starts a fresh worker instead of being left behind.
        if (!more) taskJob = null
        return more
    }

    @Synchronized
    private fun startTaskExecutor() {
        // An inactive job also covers a worker that ended through the catch below or through
        // stop(); tasks still queued then run on the next worker.
        if (taskJob == null || taskJob?.isActive == false) {
            taskJob = scope.launch {
                try {
                    while(hasMoreTasks()){
                        when (val task = taskQueue.poll()) {
                            is Task.ConsoleTask -> processConsoleTask(task)
                            is Task.FileTask -> processFile(task)
                            is Task.DeferredFileTask -> processDeferredFile(task)
                            is Task.ReportTask -> reportError(task)
                        }
                    }
                } catch (exception: Exception) {
                    LanriLorLog.error(TAG, "Error processing Task", exception)
                }
            }
        }
    }

    /**
     * Runs for each batch the aggregator writes and queues one FileTask per pending timed
     * listener; for example, two pending requests and one write give two FileTasks for the same
     * path. It locks because it iterates pendingListeners.
     */
    private var batchCompletionCallback: (String) -> Unit = { filePath ->
        LanriLorLog.debug(TAG, "Batch of Logs completed.")
        synchronized(this@DefaultLogRetriever) {
            pendingListeners.forEach { (request, listener) ->
                queueFileRequest(filePath, request, listener)
            }
        }
    }

    private fun queueConsoleRequest(request: BaseLogRequest, logRequestListener: LogRequestListener) {
        LanriLorLog.debug(TAG, "Processing console request")
        // The task is added before the executor starts, so a newly launched worker finds it on its
        // first check.
        taskQueue.add(Task.ConsoleTask(request, logRequestListener))
        startTaskExecutor()
    }

    private fun queueFileRequest(path: String, request: BaseLogRequest, logRequestListener: LogRequestListener) {
        LanriLorLog.debug(TAG, "Processing file request")
        taskQueue.add(Task.FileTask(path, request, logRequestListener))
        startTaskExecutor()
    }

    private fun queueDeferredFileRequest(path: () -> String?, request: BaseLogRequest, logRequestListener: LogRequestListener) {
        LanriLorLog.debug(TAG, "Processing file request")
        taskQueue.add(Task.DeferredFileTask(path, request, logRequestListener))
        startTaskExecutor()
    }

    private fun queueReport(th: Throwable, request: BaseLogRequest, logRequestListener: LogRequestListener) {
        LanriLorLog.debug(TAG, "Reporting message")
        taskQueue.add(Task.ReportTask(th, request, logRequestListener))
        startTaskExecutor()
    }

    private fun updateAggregatorConfig() {
        LanriLorLog.info(TAG, "updateAggregatorConfig called")

        // For example, one pending timed request installs the hook, and cancelling it leaves the
        // map empty and sets onWrite back to null.
        logManager.aggregator.onWrite = when {
            pendingListeners.isNotEmpty() -> batchCompletionCallback
            else -> null
        }
    }

    @Synchronized
    override fun processRequest(logRequest: BaseLogRequest, logRequestListener: LogRequestListener) {
        LanriLorLog.debug(TAG, "processRequest called")

        try {
            // An uninitialized manager gets no task, and the listener is never called.
            if (!logManager.initialized()) {
                LanriLorLog.warn(TAG, "Manager is not initialized")
                return
            }

            // Actions other than 1 and 2 queue nothing but still refresh the aggregator config.
            when (logRequest.action) {
                ACTION_REGULAR -> {
                    queueConsoleRequest(logRequest, logRequestListener)
                }
                ACTION_TIMED -> {
                    // Registering the request makes later writes reach it through
                    // batchCompletionCallback, in addition to the initial console task.
                    pendingListeners[logRequest] = logRequestListener
                    queueConsoleRequest(logRequest, logRequestListener)
                }
            }

            updateAggregatorConfig()
        } catch (exception: Exception) {
            // Failures are only logged, and the listener gets no onError.
            LanriLorLog.error(TAG, "Error processing Log Request", exception)
        }
    }

    @Synchronized
    override fun cancelRequest(logRequest: BaseLogRequest) {
        LanriLorLog.debug(TAG, "close request called")

        // Removing the request first stops further write callbacks for it before its final
        // deferred file is queued.
        val listener = pendingListeners.remove(logRequest)
        // Cancelling an action 2 request sends a final file; the path is resolved when the task
        // runs, not now.
        if (logRequest.action == ACTION_TIMED && listener != null) {
            queueDeferredFileRequest({ logManager.aggregator.query(LogSelection.AllSelection)?.firstOrNull() }, logRequest, listener)
        }
        updateAggregatorConfig()
    }

    override fun stop() {
        // Only the worker is cancelled; queued tasks and pending listeners are kept, and the next
        // enqueue starts a new worker.
        LanriLorLog.debug(TAG, "Stopping console retriever")
        if (taskJob?.isActive == true) {
            taskJob?.cancel()
        }
    }

    companion object {
        private const val TAG = "DefaultLogRetriever"
        /**
         * A single scope shared by every instance, so workers from all retrievers run on the IO
         * dispatcher.
         */
        val scope = CoroutineScope(Dispatchers.IO)
    }
}
