/*
 * Keeps one pending request per endpoint and passes each result to that endpoint's listeners.
 * startRequest stores the request before executing it, so a repeat call for the same endpoint
 * returns early. The completion notifies the listeners and then removes the entry, so the endpoint
 * can be fetched again. UrlEndpoint does not override equals, so map keys match by instance.
 */
package com.lanrilor.privacy.networking

import com.lanrilor.privacy.PrivacyConfigStore
import com.lanrilor.privacy.RuntimeMarker

@RuntimeMarker
class DefaultApiRegistry(override val settings: PrivacyConfigStore) : ApiRegistry {
    internal val listeners = mutableMapOf<ApiEndpoint, MutableList<ApiListener>>()
    private var requests: MutableMap<ApiEndpoint, ApiRequest> = mutableMapOf()

    override fun addListener(listener: ApiListener, api: ApiEndpoint) {
        // The list is copied before adding, so a loop in notifyListeners keeps iterating its old
        // list, and duplicates are kept.
        listeners[api] = listeners[api].orEmpty().toMutableList().also {
            it.add(listener)
        }
    }

    override fun isRegistered(api: ApiEndpoint): Boolean {
        return requests.containsKey(api)
    }

    override fun startRequest(api: ApiEndpoint) {
        if (isRegistered(api)) return
        val request = api.createRequest(settings)
        requests[api] = request
        request.execute { result: ApiResult<String> ->
            notifyListeners(api, result )
            requests.remove(api)
        }
    }

    override fun removeListener(listener: ApiListener, api: ApiEndpoint) {
        if ((listeners[api].orEmpty().count()) <= 1) {
            listeners.remove(api)
        } else {
            listeners[api]?.toMutableList()?.let {
                it.remove(listener)
                listeners[api] = it
            }

        }
    }

    private fun notifyListeners(api: ApiEndpoint, result: ApiResult<String>) {
        listeners[api]?.forEach {
            it.onResult(result, api)
        }
    }
}
