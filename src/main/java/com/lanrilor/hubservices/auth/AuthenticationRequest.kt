/*
 * Token-exchange request body; Gson writes these property names as the JSON keys.
 */
package com.lanrilor.hubservices.auth

internal data class AuthenticationRequest(
    val token: String,
    val deviceUdid : String,
    val deviceType: String
)
