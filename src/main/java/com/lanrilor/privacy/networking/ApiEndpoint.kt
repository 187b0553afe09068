/*
 * Maps each endpoint kind to the request that fetches it, so a UrlEndpoint yields a PrivacyRequest
 * for its URL using the given settings store.
 */
package com.lanrilor.privacy.networking

import com.lanrilor.privacy.PrivacyConfigStore
import com.lanrilor.privacy.RuntimeMarker

@RuntimeMarker
sealed class ApiEndpoint {
    class UrlEndpoint(val url: String) : ApiEndpoint()

    fun createRequest(settings: PrivacyConfigStore): ApiRequest {
        return when (this) {
            is UrlEndpoint -> PrivacyRequest (this.url, settings)
        }
    }
}
