/*
 * Runs a caller's block either on the calling thread, when isEnabled is true, or on a background
 * dispatcher, and reports the result or exception through the optional listeners. The background
 * path starts a coroutine on Dispatchers.Main and switches into a worker context only for the
 * block, so listeners run on Main. launch uses Dispatchers.Default, while launchOnQueue uses a
 * single-thread executor cached per queue name, so blocks with the same name never run
 * concurrently. The simpler overloads only forward to these two with null listeners.
 */
package app.queue

import app.debug.RuntimeEnvironment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.asCoroutineDispatcher
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class AsyncDispatcher {

    companion object {

        /**
         * The initial value comes from RuntimeEnvironment.isTestPackage(), and isEnabled can
         * change it at runtime.
         */
        private var enabled = RuntimeEnvironment
            .isTestPackage();

        const val DEFAULT_QUEUE: String = "Default-Q";

        /**
         * Holds one executor per queue name. Entries are created lazily on first use and nothing
         * here removes them.
         */
        private val queueExecutors = ConcurrentHashMap<String, ExecutorService> ();


        /**
         * Guards the setup in launch only, separately from namedLock.
         */
        private val defaultLock: Any = Any();

        private val namedLock: Any = Any();

        // When set, blocks run synchronously on the calling thread instead of being dispatched.
        @JvmStatic
        var isEnabled: Boolean
        get() = enabled;
        set(value) {
            enabled = value;
        }


        /**
         * Exceptions from block or from onSuccess both go to failureCallback, but Errors propagate
         * to the caller.
         */
        private fun <T> runSafely(block: () -> T, successCallback: SuccessListener<T>? = null, failureCallback: FailureListener? = null) {
            try {
                val result = block();
                successCallback?.onSuccess(result);

            } catch (e: Exception) {
                failureCallback?.onFailure(e);
            }
        }

        @JvmStatic
        fun <T> launch(
            successCallback: SuccessListener<T>?=null,
            failureCallback: FailureListener? = null,
            block: () -> T): Job {
            // The block has already finished when this returns, so the returned Job is a new one
            // that is not tied to the work.
            if (isEnabled) {
                runSafely(block, successCallback, failureCallback);
                return Job();
            }
            var job: Job? = null;
            synchronized(defaultLock) {
                job = SupervisorJob();
                // Cancelling the returned SupervisorJob cancels this outer coroutine, which is the
                // one that delivers the callbacks.
                val outerScope = CoroutineScope(Dispatchers.Main + job!!);

                // Because this context carries its own Job, the block runs under that Job instead
                // of as a child of the outer coroutine.
                val innerScope = CoroutineScope(Dispatchers.Default + Job());
                outerScope.launch {
                    try {
                        val result = withContext(innerScope.coroutineContext) {
                            block()
                        }
                        // CancellationException extends Exception, so a cancellation of the outer
                        // job can also be reported through failureCallback.
                        successCallback?.onSuccess(result);
                    } catch (e: Exception) {
                        failureCallback?.onFailure(e);
                    }
                };

            }
            return job!!;
        }

        @JvmStatic
        fun <T> launchWithCallback(successCallback: SuccessListener<T>?, block: () -> T): Job
            = launch(successCallback, null, block);

        @JvmStatic
        fun<T> launchSimple(block: () -> T): Job
            = launch(null, null, block);

        @JvmStatic
        fun <T> launchOnQueue(queueName: String = DEFAULT_QUEUE, successCallback: SuccessListener<T>? =null, failureCallback: FailureListener? = null, block: () -> T): Job {
            if (isEnabled) {
                runSafely(block, successCallback, failureCallback);
                return Job();
            }

            var job: Job? = null;
            synchronized(namedLock) {
                job = SupervisorJob();
                // Under namedLock, two first calls with the same name share one executor rather
                // than creating two.
                val executor = queueExecutors.getOrPut(queueName) {
                    // One core thread, one maximum thread and an unbounded queue run tasks one at
                    // a time. With allowCoreThreadTimeOut, the thread exits after 20 idle seconds
                    // and is recreated for the next task.
                    ThreadPoolExecutor(1, 1, 20L, TimeUnit.SECONDS, LinkedBlockingQueue()).apply {
                        allowCoreThreadTimeOut(true)
                    }
                }

                val outerScope = CoroutineScope(Dispatchers.Main + job!!);

                // The dispatcher wraps the cached executor, so later calls with the same name use
                // the same thread pool.
                val innerScope = CoroutineScope(executor.asCoroutineDispatcher() + Job());
                outerScope.launch {
                    try {
                        val result = withContext(innerScope.coroutineContext) {
                            block()
                        }
                        successCallback?.onSuccess(result);
                    } catch (e: Exception) {
                        failureCallback?.onFailure(e);
                    }
                };

            }
            return job!!;
        }

        @JvmStatic
        fun <T> launchOnQueueWithCallback(queueName: String, successCallback: SuccessListener<T>?, block: () -> T): Job
            = launchOnQueue(queueName, successCallback, null, block);

        @JvmStatic
        fun<T> launchOnQueueSimple(queueName: String, block: () -> T): Job
            = launchOnQueue(queueName, null, null, block);

        @JvmStatic
        fun<T> launchOnDefaultQueueSimple(block: () -> T): Job
            = launchOnQueueSimple(DEFAULT_QUEUE, block);


    }



}
