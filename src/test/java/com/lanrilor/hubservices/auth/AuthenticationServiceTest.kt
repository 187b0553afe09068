/*
 * Drives one AuthenticationService through three rounds of authenticate calls, backed by a fake
 * hub and an in-memory token store. Each round queues replies per request path on the hub and
 * calls authenticate. It then checks the stored token and the ordered list of paths the hub
 * received. The rounds build on one another: the second and third start from what the earlier
 * round left after clearToken, so they only hold in this order within the single test.
 */
package com.lanrilor.hubservices.auth

import com.lanrilor.hubservices.Client
import com.lanrilor.hubservices.HubServiceRequest
import com.lanrilor.hubservices.HubServiceResponse
import com.lanrilor.hubservices.TokenHolder
import com.lanrilor.hubservices.model.ClientInfo
import com.lanrilor.hubservices.model.Credentials
import com.lanrilor.hubservices.model.DeviceType
import com.lanrilor.hubservices.model.EnvironmentInfo
import com.lanrilor.hubservices.model.HttpStatusCode
import com.lanrilor.hubservices.model.HubServiceToken
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Hub services sign-in: the device's one-time credential buys an access token, an expired token is
 * refreshed with its refresh token before the credential is used again, and a refused sign-in
 * leaves no token behind.
 */
@RunWith(RobolectricTestRunner::class)
class AuthenticationServiceTest {

    /** The hub connection: answers each request path with the next scripted reply for it. */
    private class Hub : Client {
        /**
         * Queued replies keyed by request path. getValue and removeFirst throw
         * NoSuchElementException, so a request with no reply left for its path fails the test
         * instead of getting a default answer.
         */
        val replies = mutableMapOf<String, ArrayDeque<Pair<HttpStatusCode, String?>>>()
        /**
         * Every transmitted path in call order; the assertions compare the whole list to prove
         * which requests went out and how often.
         */
        val requests = mutableListOf<String>()
        /**
         * Last handle the service passed to updateToken; it stays null until the service pushes a
         * token.
         */
        var handle: Client.StateHandle? = null
        override val clientInfo = ClientInfo("device-1", DeviceType.ANDROID, "com.example.app")
        override val state = Client.State.CONNECTED
        override fun connect(environment: EnvironmentInfo, clientInfo: ClientInfo) = state
        override fun disconnect() {}
        override fun addStateListener(listener: (Client.State) -> Unit) {}
        override fun removeStateListener(listener: (Client.State) -> Unit) {}
        override fun updateToken(token: Client.StateHandle) { handle = token }
        override fun <O> transmit(request: HubServiceRequest<O>, vararg flags: Client.RequestFlag): HubServiceResponse<O> {
            requests.add(request.path())
            // Each scripted answer is consumed by one request, so a second request to the same
            // path needs a second answer call.
            val (status, body) = replies.getValue(request.path()).removeFirst()
            // A missing body reaches processResponse as null bytes, as for the Unauthorized
            // replies.
            return HubServiceResponse(status, request.processResponse(body?.toByteArray()))
        }
        fun answer(path: String, status: HttpStatusCode, body: String? = null) {
            replies.getOrPut(path) { ArrayDeque() }.add(status to body)
        }
    }

    private class MemoryTokens : TokenHolder {
        var kept: HubServiceToken? = null
        override fun setToken(token: HubServiceToken) { kept = token }
        override fun getToken() = kept
        override fun clear() { kept = null }
    }

    private val credential = object : Credentials.ByteCredentials() {
        override val bytes = "one-time-credential".toByteArray()
    }

    /**
     * The 3600-second expiry keeps the token fresh for the isTokenValid check right after sign-in.
     */
    private fun tokens(access: String, refresh: String) =
        "{\"access_token\":\"$access\",\"refresh_token\":\"$refresh\",\"token_type\":\"Bearer\",\"expires_in\":3600}"

    @Test
    fun credentialBuysATokenAnExpiredOneIsRefreshedAndARefusedSignInLeavesNone() = runBlocking {
        val hub = Hub()
        val stored = MemoryTokens()
        val service = AuthenticationService(stored)
        service.setClientDelegate { hub }
        // The request objects are built only for their path strings, so the scripted replies and
        // the expected list match what the service sends.
        val signIn = AuthTokenRequest("", hub.clientInfo).path()
        val refresh = RefreshTokenRequest().path()

        hub.answer(signIn, HttpStatusCode.OK, tokens("access-1", "refresh-1"))
        service.authenticate(credential)
        assertEquals("access-1", stored.kept!!.accessToken)
        assertTrue(service.isTokenValid())
        assertEquals("access-1", hub.handle!!.get()!!.accessToken)
        service.authenticate(credential) // a valid token is kept without asking the hub
        assertEquals(listOf(signIn), hub.requests)

        service.clearToken()
        // Only a refresh reply is queued, and the sign-in queue is empty. A sign-in request here
        // would throw, so the round passes only if the service refreshes.
        hub.answer(refresh, HttpStatusCode.OK, tokens("access-2", "refresh-2"))
        service.authenticate(credential)
        assertEquals("access-2", stored.kept!!.accessToken)
        assertEquals(listOf(signIn, refresh), hub.requests)

        service.clearToken()
        // The refused refresh makes the service fall back to the credential, whose refusal must
        // empty the store. The list grows to signIn, refresh, refresh, signIn.
        hub.answer(refresh, HttpStatusCode.Unauthorized)
        hub.answer(signIn, HttpStatusCode.Unauthorized)
        service.authenticate(credential)
        assertNull(stored.kept)
        assertEquals(listOf(signIn, refresh, refresh, signIn), hub.requests)
    }
}
