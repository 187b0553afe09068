/*
 * Header names for requests, each constant holding the exact spelling sent on the wire, including
 * one custom X- header.
 */
package com.lanrilor.privacy.networking

internal enum class HTTPHeaderKeys(val value: String) {
    LastModified("Last-Modified"),
    ContentDisposition("Content-Disposition"),
    IfModifiedSince("If-Modified-Since"),
    ProxyAuthoization("Proxy-Authorization"),
    UserAgent("User-Agent"),
    AcceptLanguage("Accept-Language"),
    ContentLength("Content-Length"),
    AccessControlAllowOrigin("Access-Control-Allow-Origin"),
    AcceptEncoding("Accept-Encoding"),
    ContentRange("Content-Range"),
    CacheControl("Cache-Control"),
    /**
     * PrivacyRequest sends this header with the JSON type.
     */
    ContentType("Content-Type"),
    Pragma("Pragma"),
    IgnoreProtocolRestriction("X-Browser-SDK-Ignore-Errors"),
}
