/*
 * Base for services that reach a Client through a delegate installed later; until one is set, or
 * after it is cleared to null, getClient returns NullClient.
 */
package com.lanrilor.hubservices

import com.lanrilor.hubservices.model.Credentials
import com.lanrilor.hubservices.model.HubServiceToken

abstract class HubService private constructor(val id: String) {

    private var clientDelegate: (() -> Client)? = null

    /**
     * The delegate is called on every access, so a service always gets whatever client the
     * delegate returns at that moment.
     */
    protected fun getClient(): Client = clientDelegate?.invoke() ?: NullClient

    internal fun setClientDelegate(clientDelegate: (() -> Client)?) {
        this.clientDelegate = clientDelegate
    }

    /**
     * Only nested subclasses can call the private constructor, so outside code extends this class
     * to pick its own id.
     */
    open class CustomHubService(id: String) : HubService(id)

    abstract class AuthenticationService : HubService("authentication_service") {
        abstract suspend fun authenticate(credentials: Credentials)
        abstract fun clearToken()
        abstract fun isTokenValid(): Boolean
        abstract fun getToken(): HubServiceToken?
    }
}
