/*
 * Token-exchange reply: SerializedName maps the snake_case JSON keys, and expires_in is a
 * lifetime, not an absolute time.
 */
package com.lanrilor.hubservices.auth

import com.google.gson.annotations.SerializedName

internal data class AuthenticationResponse(
    @SerializedName("access_token") val access: String,
    @SerializedName("refresh_token") val refresh: String,
    @SerializedName("token_type") val tokenType: String,
    @SerializedName("expires_in") val expiration: Long
)
