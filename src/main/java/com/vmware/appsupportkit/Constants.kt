/*
 * Holds module-internal string constants in one companion object: an HTTP API-key header name, the
 * JSON content type, intent extra keys for feedback data and file paths, the expected success
 * status, a privacy link and the line break used in feedback messages.
 */
package com.vmware.appsupportkit

internal class Constants {
    companion object {
        const val HTTP_HEADER_XAPI_KEY = "x-api-key"
        const val CONTENT_TYPE_JSON = "application/json"
        const val FEEDBACK_INTENT_DATA_KEY = "feedbackdata"
        const val FEEDBACK_INTENT_LOGPATH = "logpath"
        const val FEEDBACK_INTENT_SCREENSHOTPATH = "imgpath"
        const val SUCCESS_STATUS = "success"
        const val PRIVACY_LINK = "http://vendor.example/help/privacy.html"
        const val FEEDBACK_MESSAGE_LINEBREAK = "\n"
    }
}
