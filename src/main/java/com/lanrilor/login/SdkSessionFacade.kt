/*
 * Gets the SessionManager instance for the given context once and forwards every call straight to
 * one SessionManager method. The facade keeps no state of its own beyond that manager.
 */
package com.lanrilor.login

import android.app.Activity
import android.content.Context

import com.lanrilor.login.session.SessionManager

/**
 * SDK Session Facade
 * Bridges the SDK with the session management layer
 */
class SdkSessionFacade(
    context: Context
) {

    private val sessionManager = SessionManager.getInstance(context)

    fun updateContext(newContext: Context) {
        // Passes the new context to showChangePasscode; the facade's manager reference is not
        // replaced.
        sessionManager.showChangePasscode(newContext)
    }

    fun getAuthenticationMode(): String = sessionManager.getAuthMode()

    /**
     * Returns the manager's fetchAuthType value as the status code.
     */
    fun getStatus(): Int = sessionManager.fetchAuthType()

    fun isActive(): Boolean = sessionManager.isSessionReady()

    fun reset() {
        sessionManager.lockSession()
    }

    fun attachActivity(activity: Activity) {
        sessionManager.startAuthentication(activity)
    }
}
