/*
 * Token held by the client: access and refresh strings, a type used as the Authorization scheme,
 * and an expiration that TokenValidator compares against the current time in epoch milliseconds.
 */
package com.lanrilor.hubservices.model

class HubServiceToken(
    val accessToken: String,
    val refreshToken: String,
    var expiration: Long,
    val type: String
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as HubServiceToken

        if (accessToken != other.accessToken) return false
        if (refreshToken != other.refreshToken) return false
        if (type != other.type) return false
        if (expiration != other.expiration) return false

        return true
    }

    /**
     * The hash mixes all four compared fields; since expiration is mutable, changing it alters
     * both equality and hash.
     */
    override fun hashCode(): Int {
        var result = accessToken.hashCode()
        result = 31 * result + refreshToken.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + expiration.hashCode()
        return result
    }
}
