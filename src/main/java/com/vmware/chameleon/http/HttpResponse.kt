package com.vmware.chameleon.http

/**
 * A plain holder filled in by HttpFunction and handed back as a pointer output.
 */
class HttpResponse() {
    /**
     * Response content. Currently expecting ByteArray result.
     */
    var content: Any? = null
    /**
     * HTTP status code
     */
    var status: Int = 0
    /**
     * The "Content-Type" response header, "application/octet" if not set
     */
    var contentType: String = ""
    /**
     * All response headers
     */
    var headers: Map<String, String> = emptyMap()
}
