/*
 * Keeps listeners per endpoint, starts an endpoint's request with the shared settings, and reports
 * whether an endpoint is registered.
 */
package com.lanrilor.privacy.networking

import com.lanrilor.privacy.PrivacyConfigStore

interface ApiRegistry {
    val settings: PrivacyConfigStore

    fun addListener(listener: ApiListener, api: ApiEndpoint)
    fun isRegistered(api: ApiEndpoint): Boolean
    fun startRequest(api: ApiEndpoint)
    fun removeListener(listener: ApiListener, api: ApiEndpoint)
}
