/*
 * Message built once per call: headers are filled in first, then send() performs it and stores the
 * outcome in result, which the caller reads afterwards.
 */
package com.lanrilor.hubservices.client

import com.lanrilor.hubservices.model.HttpStatusCode
import java.net.MalformedURLException

interface HubRequest<O> {
    var result: HubResponse<O>?

    interface HubResponse<O> {
        val body: O?
        val statusCode: HttpStatusCode
        val error: Throwable?

        val responseHeaders: Set<Pair<String, Set<String>>>
    }

    val requestHeaders: RequestHeaders

    @Throws(MalformedURLException::class)
    fun send()

    interface RequestHeaders {
        val headers: MutableSet<Pair<String, String>>
    }
}
