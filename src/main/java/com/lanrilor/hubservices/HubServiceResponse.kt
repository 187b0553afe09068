/*
 * Carries a response's status, optional parsed body, headers with several values per name, and any
 * error.
 */
package com.lanrilor.hubservices

import com.lanrilor.hubservices.model.HttpStatusCode

data class HubServiceResponse<T>(
    val status: HttpStatusCode,
    val bodyValue: T? = null,
    val headerSet: Set<Pair<String, Set<String>>> = emptySet(),
    val error: Throwable? = null
)
