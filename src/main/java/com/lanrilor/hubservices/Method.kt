/*
 * HTTP request methods, one constant per verb.
 */
package com.lanrilor.hubservices

enum class Method {
    GET,
    POST,
    PUT,
    DELETE,
}
