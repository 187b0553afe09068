/*
 * Sets the contract for a hub service client: connect with environment and client info, send typed
 * requests through transmit to get typed responses, and follow connection changes through state
 * listeners. State carries a Throwable for each state other than connected, and StateHandle
 * supplies and invalidates the token given to updateToken.
 */
package com.lanrilor.hubservices

import com.lanrilor.hubservices.model.ClientInfo
import com.lanrilor.hubservices.model.EnvironmentInfo
import com.lanrilor.hubservices.model.HubServiceToken

interface Client {
    val clientInfo: ClientInfo?
    val state: State

    fun connect(environment: EnvironmentInfo, clientInfo: ClientInfo): State
    fun disconnect()
    fun addStateListener(listener: (State) -> Unit)
    fun removeStateListener(listener: (State) -> Unit)
    fun <O> transmit(request: HubServiceRequest<O>, vararg flags: RequestFlag = arrayOf()): HubServiceResponse<O>

    fun updateToken(token: StateHandle)

    enum class State(val error: Throwable?) {
        CONNECTED(null),
        DISCONNECTED(Throwable("Client is disconnected")),
        UNAUTHORIZED(Throwable("Client is not authenticated"))
    }

    sealed class RequestFlag {
        object Retry : RequestFlag()
        object NoRetry : RequestFlag()
    }

    interface StateHandle {
        fun get(): HubServiceToken?
        fun invalidate()
    }
}
