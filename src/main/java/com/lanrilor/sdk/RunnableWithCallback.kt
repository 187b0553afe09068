/*
 * Runs a task, then its callback, on the same thread.
 */
package com.lanrilor.sdk

class RunnableWithCallback(private val task: Runnable, private val callback: () -> Void?) : Runnable {

    override fun run() {
        task.run()
        callback.invoke()
    }
}
