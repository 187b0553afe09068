package com.vmware.xsw.settings.providers.http

/**
 * HTTP keys
 */
object HttpKeys {
    /**
     * Key for the url of the http call
     */
    const val URL = "url"
    /**
     * Key for the method to be used in the http call
     */
    const val METHOD = "method"
    /**
     * Key for the timeout of the http call
     */
    const val TIMEOUT = "timeout"
    /**
     * Key for the header of the http call
     */
    const val HEADER = "header"
    /**
     * Key for the body of the http call
     */
    const val BODY = "body"

    /**
     * HTTP Response Status code
     */
    const val RESPONSE_STATUS_CODE = "response.statusCode"

    /**
     * HTTP Response Header
     */
    const val RESPONSE_HEADER = "response.header"
}
