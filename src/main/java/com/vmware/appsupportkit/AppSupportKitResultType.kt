/*
 * Outcome codes for an operation: one success value, one for user cancellation, and six error
 * values ranging from missing input or configuration to a failed request or a service error.
 */
package com.vmware.appsupportkit

enum class AppSupportKitResultType {
    SUCCESS,
    ERROR_INSUFFICIENT_INFORMATION,
    ERROR_MISSING_API_KEY,
    ERROR_MISSING_APP_CONTEXT,
    ERROR_INVALID_REQUEST_CONFIG,
    ERROR_SENDING_REQUEST_FAILED,
    ERROR_AWS_SERVICE_ERROR_OCCURRED,
    USER_CANCELLED
}
