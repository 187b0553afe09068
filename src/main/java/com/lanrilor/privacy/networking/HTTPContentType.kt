/*
 * MIME type strings for request headers, with JSON as the only one.
 */
package com.lanrilor.privacy.networking

internal enum class HTTPContentType(val value: String) {
    JSON("application/json")
}
