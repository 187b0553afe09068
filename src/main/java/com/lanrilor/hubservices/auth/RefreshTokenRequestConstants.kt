/*
 * Endpoint path for RefreshTokenRequest, the same path the token exchange uses.
 */
package com.lanrilor.hubservices.auth

internal object RefreshTokenRequestConstants{
    const val PATH = "catalog-portal/services/api/authTokens"
}
