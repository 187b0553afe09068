/*
 * A Client that is always disconnected and does nothing. connect only reports DISCONNECTED,
 * listener and token calls are ignored, and every transmit returns a response with an Unknown
 * status that carries the disconnected error. Callers that hold it get this same failure for any
 * request without having to check for null.
 */
package com.lanrilor.hubservices

import com.lanrilor.hubservices.model.ClientInfo
import com.lanrilor.hubservices.model.EnvironmentInfo
import com.lanrilor.hubservices.model.HttpStatusCode

object NullClient : Client {
    override val clientInfo: ClientInfo?
        get() = null
    override val state: Client.State
        get() = Client.State.DISCONNECTED

    override fun connect(environment: EnvironmentInfo, clientInfo: ClientInfo): Client.State = state
    override fun disconnect() { }

    override fun <O> transmit(request: HubServiceRequest<O>, vararg flags: Client.RequestFlag): HubServiceResponse<O> {
        return HubServiceResponse(HttpStatusCode.Unknown, error = state.error)
    }

    override fun addStateListener(listener: (Client.State) -> Unit) { }

    override fun removeStateListener(listener: (Client.State) -> Unit) { }

    override fun updateToken(token: Client.StateHandle) { }
}
