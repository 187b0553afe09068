/*
 * Reasons an API call failed: a thrown exception, an HTTP status code, or two cases with no
 * detail.
 */
package com.lanrilor.privacy.networking

sealed class ApiFailure {
    class ExceptionFailure(val error: Exception) : ApiFailure()
    class HttpErrorFailure(val statusCode: Int) : ApiFailure()
    class OtherFailure : ApiFailure()
    class UnknownFailure : ApiFailure()
}
