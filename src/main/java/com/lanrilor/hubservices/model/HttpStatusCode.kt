package com.lanrilor.hubservices.model

/**
 * The HTTP status codes the hub services act on; any other code maps to [Unknown].
 */
enum class HttpStatusCode(val code: Int) {
    OK(200),
    NotModified(304),
    Unauthorized(401),
    Unknown(-1);

    companion object {
        @JvmStatic
        fun fromCode(code: Int): HttpStatusCode = values().firstOrNull { it.code == code } ?: Unknown
    }
}
