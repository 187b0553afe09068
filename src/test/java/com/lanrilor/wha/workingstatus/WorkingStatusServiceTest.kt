package com.lanrilor.wha.workingstatus

import com.lanrilor.hubservices.Client
import com.lanrilor.hubservices.HubServiceRequest
import com.lanrilor.hubservices.HubServiceResponse
import com.lanrilor.hubservices.model.ClientInfo
import com.lanrilor.hubservices.model.EnvironmentInfo
import com.lanrilor.hubservices.model.HttpStatusCode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The clock-in check's working status: the hub's answer is kept for its max-age, a 304 keeps the
 * known status, and an unknown or failed answer never replaces it.
 */
@RunWith(RobolectricTestRunner::class)
class WorkingStatusServiceTest {

    /** The hub connection: answers each working-status request with the next scripted reply. */
    private class Hub : Client {
        val replies = ArrayDeque<Triple<HttpStatusCode, String?, String?>>()
        var requests = 0
        override val clientInfo: ClientInfo? = null
        override val state = Client.State.CONNECTED
        override fun connect(environment: EnvironmentInfo, clientInfo: ClientInfo) = state
        override fun disconnect() {}
        override fun addStateListener(listener: (Client.State) -> Unit) {}
        override fun removeStateListener(listener: (Client.State) -> Unit) {}
        override fun updateToken(token: Client.StateHandle) {}
        override fun <O> transmit(request: HubServiceRequest<O>, vararg flags: Client.RequestFlag): HubServiceResponse<O> {
            requests++
            val (status, body, cacheControl) = replies.removeFirst()
            val headers = cacheControl?.let { setOf("Cache-Control" to setOf(it)) } ?: emptySet()
            return HubServiceResponse(status, request.processResponse(body?.toByteArray()), headers)
        }
    }

    /** The cache the app keeps in the SDK's secure preferences, whose provider refuses this unsigned test package. */
    private class MemoryCache : StatusCache {
        private var kept: WorkingStatus? = null
        override fun get() = kept
        override fun persist(status: WorkingStatus) { kept = status }
        override fun clear() { kept = null }
    }

    @Test
    fun hubAnswerIsKeptForItsMaxAgeAndOnlyAKnownStatusReplacesIt() {
        val hub = Hub()
        val service = WorkingStatusService(MemoryCache())
        service.setClientDelegate { hub }

        hub.replies.add(Triple(HttpStatusCode.OK, "{\"status\":\"NOT_WORKING\"}", "private, max-age=300"))
        assertEquals(Status.NOT_WORKING, service.getWorkingStatus().status)
        assertEquals(Status.NOT_WORKING, service.getWorkingStatus().status)
        assertEquals(1, hub.requests) // the second read came from the cache

        hub.replies.add(Triple(HttpStatusCode.NotModified, null, "max-age=300"))
        assertEquals(Status.NOT_WORKING, service.getWorkingStatus(true).status)
        hub.replies.add(Triple(HttpStatusCode.OK, "{\"status\":\"UNKNOWN\"}", "max-age=300"))
        assertEquals(Status.NOT_WORKING, service.getWorkingStatus(true).status)
        hub.replies.add(Triple(HttpStatusCode.Unknown, null, null))
        assertEquals(Status.NOT_WORKING, service.getWorkingStatus(true).status)

        hub.replies.add(Triple(HttpStatusCode.OK, "{\"status\":\"WORKING\"}", null))
        assertEquals(Status.WORKING, service.getWorkingStatus(true).status)
        assertEquals(5, hub.requests)
    }
}
