/*
 * Declares a callback that reports success, with error codes defaulting to zero.
 */
package app.callback

interface CompletionCallback {
    fun onCompleted(isSuccess: Boolean, errorCode: Int = 0, httpErrorCode: Int = 0);
}
