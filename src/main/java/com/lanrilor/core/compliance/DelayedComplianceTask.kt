package com.lanrilor.core.compliance

import android.os.Handler
import android.os.Looper
import android.os.Message

/**
 * Special type of [ComplianceTask] that can be scheduled to be run locally at a later time.
 */
abstract class DelayedComplianceTask : ComplianceTask(), Handler.Callback {

    /**
     * Zero or less means run once and keep no pending reschedule.
     */
    protected abstract val delayMillis: Long

    protected abstract fun onDelayed(delayMillis: Long)

    private val messageWhat = 1000

    override fun call(): ComplianceTaskResult {
        val result = super.call()
        synchronized(handlersByKey) {
            // One handler per task name, replaced by each new instance with that name, so a new run
            // replaces the previous instance's pending message.
            val handler = Handler(Looper.getMainLooper(), this).also {
                handlersByKey.put(taskName, it)?.removeMessages(messageWhat)
            }

            if (delayMillis > 0) {
                handler.sendEmptyMessageDelayed(messageWhat, delayMillis)
            } else {
                handlersByKey.remove(taskName)
            }
        }

        return result
    }

    override fun handleMessage(msg: Message): Boolean {
        // Runs on the main looper after delayMillis and schedules this same instance again, which
        // repeats through call().
        ComplianceManager.executeTask(this, ComplianceManager.appLifecycleDelegate)

        return true
    }

    protected fun cancelPending() {
        synchronized(handlersByKey) {
            if (handlersByKey.containsKey(taskName)) {
                handlersByKey[taskName]!!.removeMessages(messageWhat)
                handlersByKey.remove(taskName)
            }
        }
    }

    companion object {
        /**
         * Keyed by taskName, so tasks with equal names share one schedule.
         */
        private val handlersByKey = HashMap<String, Handler>()
    }
}
