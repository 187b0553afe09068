/*
 * Derives the client's connection state from the stored environment, client info and token handle,
 * and sends requests built by a RequestFactory. connect, updateToken and disconnect each store
 * their inputs and then call updateState, which recomputes the state and tells listeners only when
 * it changes. transmit checks the state, builds the message, adds an Authorization header chosen
 * by the request's authentication type, sends it and wraps the result. An Unauthorized reply
 * invalidates the token, which feeds back into the state.
 */
package com.lanrilor.hubservices.client

import com.lanrilor.hubservices.Client
import com.lanrilor.hubservices.ConnectionState
import com.lanrilor.hubservices.HubServiceRequest
import com.lanrilor.hubservices.HubServiceResponse
import com.lanrilor.hubservices.model.ClientInfo
import com.lanrilor.hubservices.model.EnvironmentInfo
import com.lanrilor.hubservices.model.HttpStatusCode
import com.lanrilor.hubservices.model.TokenValidator
import com.lanrilor.util.LanriLorLog

/**
 * Tracks connection state from environment, client info and token, and sends requests through the
 * factory. Connect, updateToken, disconnect, token invalidation and the listener methods are
 * synchronized; transmit is not.
 */
class DefaultHubServiceClient(private val messageBuilder: RequestFactory) : Client {
    private var environment: EnvironmentInfo? = null
    override var clientInfo: ClientInfo? = null
        private set
    /**
     * The handle's get() supplies the token for headers and validation, and invalidate() is called
     * on an Unauthorized reply.
     */
    private var token: Client.StateHandle? = null
    override var state: Client.State = Client.State.DISCONNECTED
        private set
    /**
     * This is a set, so adding the same listener twice registers it once.
     */
    private val stateListeners = mutableSetOf<(Client.State) -> Unit>()

    override fun <O> transmit(request: HubServiceRequest<O>, vararg flags: Client.RequestFlag): HubServiceResponse<O> {
        LanriLorLog.debug(ClientLogTag.TAG, "transmit() called")

        // When disconnected there is no environment; a disconnect after this check is caught where
        // the environment is read below and gives the same error.
        if (state == Client.State.DISCONNECTED) {
            return HubServiceResponse(HttpStatusCode.Unknown, error = Client.State.DISCONNECTED.error)
        }

        // With NoRetry the UNAUTHORIZED pre-check is skipped, so the request is sent even when the
        // client is unauthorized.
        if (Client.RequestFlag.NoRetry !in flags) {
            val preCheckError = checkAuthorization(request)

            if (preCheckError != null) {
                return HubServiceResponse(HttpStatusCode.Unknown, error = preCheckError)
            }
        }

        val message = messageBuilder.createRequest(
            environment ?: return HubServiceResponse(HttpStatusCode.Unknown, error = Client.State.DISCONNECTED.error),
            request
        )

        // Only failures from this point on become an Unknown-status response; createRequest above
        // runs outside the try.
        return try {
            applyAuthorization(request.authenticationType(), message)

            message.requestHeaders.headers += request.headers()

            message.send()

            // A missing result gives Unknown status, null body and error, and empty headers.
            val response = HubServiceResponse(
                message.result?.statusCode ?: HttpStatusCode.Unknown,
                message.result?.body,
                message.result?.responseHeaders.orEmpty(),
                message.result?.error
            )

            // With Retry, an Unauthorized reply leaves the token and state untouched.
            if (Client.RequestFlag.Retry !in flags) {
                handleResponse(response)
            }

            response
        } catch (error: Throwable) {
            LanriLorLog.warn(ClientLogTag.TAG, "Error sending request", error)
            HubServiceResponse(HttpStatusCode.Unknown, error = error)
        }
    }

    /**
     * Idle requests pass in any state; other types fail only in UNAUTHORIZED.
     */
    private fun checkAuthorization(request: HubServiceRequest<*>): Throwable? {
        return if (
            request.authenticationType() != ConnectionState.Idle
            && state == Client.State.UNAUTHORIZED
        ) {
            Client.State.UNAUTHORIZED.error
        } else {
            null
        }
    }

    private fun applyAuthorization(authenticationType: ConnectionState, message: HubRequest<*>) {
        val storedToken = token?.get()
        // Connecting sends the refresh token and Connected sends the access token, each after the
        // token type, e.g. "Bearer abc". Idle adds no header.
        val credentials = when(authenticationType) {
            ConnectionState.Connecting -> storedToken?.refreshToken
            ConnectionState.Connected -> storedToken?.accessToken
            ConnectionState.Idle -> return
        }

        message.requestHeaders.headers += AUTHORIZATION_HEADER to "${storedToken?.type} $credentials"
    }

    private fun handleResponse(response: HubServiceResponse<*>) {
        when(response.status) {
            HttpStatusCode.Unauthorized -> invalidateToken()
            else -> Unit
        }
    }

    @Synchronized
    private fun invalidateToken() {
        token?.invalidate()
        updateState()
    }

    private fun updateState(): Client.State {
        LanriLorLog.debug(ClientLogTag.TAG, "updateState() called")

        // Configuration is checked first, so a missing environment or client info gives
        // DISCONNECTED even when the token is valid.
        val newState = when {
            !isConfigured() -> Client.State.DISCONNECTED
            TokenValidator.isTokenValid(token?.get()) -> Client.State.CONNECTED
            else -> Client.State.UNAUTHORIZED
        }

        if (newState != state) {
            LanriLorLog.debug(ClientLogTag.TAG, "updateState() new state $newState")
            state = newState

            // Every caller of updateState is synchronized, so listeners run on the caller's thread
            // while the lock is held.
            stateListeners.forEach {
                it(state)
            }
        }

        return state
    }

    private fun isConfigured(): Boolean {
        return environment != null && clientInfo != null
    }

    @Synchronized
    override fun connect(environment: EnvironmentInfo, clientInfo: ClientInfo): Client.State {
        this.environment = environment
        this.clientInfo = clientInfo

        return updateState()
    }

    @Synchronized
    override fun updateToken(token: Client.StateHandle) {
        this.token = token
        updateState()
    }

    @Synchronized
    override fun disconnect() {
        environment = null
        // The token is cleared as well, so after a later connect the state stays UNAUTHORIZED
        // until updateToken supplies a valid token.
        token = null
        clientInfo = null

        updateState()
    }

    @Synchronized
    override fun addStateListener(listener: (Client.State) -> Unit) {
        stateListeners += listener
    }

    @Synchronized
    override fun removeStateListener(listener: (Client.State) -> Unit) {
        stateListeners.remove(listener)
    }

    companion object {
        private const val AUTHORIZATION_HEADER = "Authorization"
    }
}
