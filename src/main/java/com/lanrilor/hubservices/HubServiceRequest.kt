/*
 * Describes one request: its method and path (both required), plus optional headers, content type
 * and body, and two hooks that turn raw bytes or a stream into the result type, both returning
 * null unless overridden.
 */
package com.lanrilor.hubservices

import java.io.ByteArrayInputStream
import java.io.InputStream

interface HubServiceRequest<O> {
    fun authenticationType(): ConnectionState = ConnectionState.Connected
    fun method(): Method
    fun headers(): Set<Pair<String, String>> = setOf()
    fun contentType(): String? = null
    fun body(): ByteArrayInputStream? = null
    fun path(): String
    fun processResponse(data: ByteArray?): O? = null
    fun processResponse(stream: InputStream?): O? = null
}
