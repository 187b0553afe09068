package com.lanrilor.privacy.networking

import com.lanrilor.privacy.PrivacyConfigStore

/**
 * Protocol to define common call to set up an API request
 */
interface ApiRequest {
    /**
     * Common shape of a request that ApiCaller can build and send.
     */
    val settings: PrivacyConfigStore
    val headers: List<Pair<String, String>>?
    val url: String
    val method: String

    fun <T : Any> execute(completion: (ApiResult<out T>) -> Unit)
}
