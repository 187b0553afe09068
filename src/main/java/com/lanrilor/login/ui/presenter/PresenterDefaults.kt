/*
 * Supplies the delay used before clearing app data: 2500 ms normally, and zero when the runtime
 * reports a debuggable build.
 */
package com.lanrilor.login.ui.presenter

import app.debug.RuntimeEnvironment

object PresenterDefaults {
    private const val TAG = "SDKAuthBasePresenter"
    private const val CLEAR_DELAY_MILLIS = 2500L

    private val CLEAR_DELAY_MS: Long = if (RuntimeEnvironment.isDebuggable()) 0L else CLEAR_DELAY_MILLIS
    fun getClearDelay(): Long {
        return CLEAR_DELAY_MS
    }
}
