/*
 * Holds the shared state behind the opdata API: native libraries loaded on first use of this
 * object, a lazily built coroutine scope on one thread, an initialized flag, and a channel that
 * set callbacks signal. Callers pass their work to launchInternal, which builds the scope if
 * needed and then launches the block, checking the flag first unless told not to. Launched blocks
 * start in launch order, and each runs until it suspends.
 */
package com.vmware.xsw.opdata

import com.vmware.nativelibs.NativeLibraries
import com.vmware.xsw.settings.ASMError
import com.vmware.xsw.settings.SetCallback
import com.vmware.xsw.settings.Settings
import com.vmware.xsw.settings.logger.LoggerLevel
import com.vmware.xsw.settings.logger.logMessage
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Internal initialization, shared state and helper methods.
 */
internal object OperationalDataInternal {

    init {
        NativeLibraries.load("settings_jni")
        NativeLibraries.load("supercollider")
        NativeLibraries.load("opdatashim")
    }

    private var initialized = false

    lateinit var coroutineScope: CoroutineScope

    /**
     * With unlimited capacity, trySend never fails for lack of room, so every completed set leaves
     * one token for a waiting receive.
     */
    val eventChannel = Channel<Any>(Channel.UNLIMITED)

    /**
     * Logs failed writes and signals [eventChannel] once a setting has been
     * stored.
     */
    val setCallback = object : SetCallback {
        override fun onSetComplete(key: String, error: ASMError?) {
            error?.let {
                logMessage(
                    LoggerLevel.error,
                    "An error occurred setting key '$key' - $error"
                )
            }
            // Sent even when the set failed, so a waiting receiver still resumes.
            eventChannel.trySend(Any())
        }
    }

    val settings: Settings by lazy {
        Settings.getByName(OperationalDataStartup.FEATURE_NAME)
    }

    fun getInitialized() = initialized

    private fun ensureInitialized() {
        if (!initialized) {
            throw OperationalDataStartup.NotInitializedException()
        }
    }

    fun setInitialized(isInitialized: Boolean) {
       initialized = isInitialized
    }

    fun launchInternal(
        checkInitialized: Boolean = true,
        block: suspend CoroutineScope.() -> Unit
    ) {
        if (!::coroutineScope.isInitialized) {
            synchronized(this) {
                // Checked again under the lock so two racing callers cannot each create an
                // executor and scope.
                if (!::coroutineScope.isInitialized) {
                    val executor = Executors.newSingleThreadExecutor()
                    // SupervisorJob keeps one failed block from cancelling the scope; the handler
                    // logs what the block threw.
                    coroutineScope = CoroutineScope(
                        executor.asCoroutineDispatcher() + CoroutineExceptionHandler { _, throwable ->
                            logMessage(LoggerLevel.error, throwable.toString())
                        } + SupervisorJob()
                    )
                }
            }
        }

        coroutineScope.launch {
            // The check runs inside the coroutine, so NotInitializedException goes to the handler
            // and is not thrown to the caller.
            if (checkInitialized) ensureInitialized()
            block()
        }
    }
}
