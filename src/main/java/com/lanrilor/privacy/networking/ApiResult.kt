/*
 * Outcome of an API call: Success holds the output, and Error holds an ApiFailure.
 */
package com.lanrilor.privacy.networking

sealed class ApiResult<out T : Any > {
    data class Success<out T : Any>(val output: T) : ApiResult<T>()
    data class Error(val exception: ApiFailure) : ApiResult<Nothing>()
}
