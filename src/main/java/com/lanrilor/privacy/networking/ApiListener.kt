/*
 * Callback that receives each finished result together with its endpoint.
 */
package com.lanrilor.privacy.networking

interface ApiListener {
    fun onResult(result: ApiResult<String>, api: ApiEndpoint)
}
