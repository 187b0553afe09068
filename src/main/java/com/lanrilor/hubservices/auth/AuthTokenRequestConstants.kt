/*
 * Holds the content type and path that AuthTokenRequest sends; RefreshTokenRequest uses the same
 * path with GET.
 */
package com.lanrilor.hubservices.auth

internal object AuthTokenRequestConstants {
    const val CONTENT_TYPE = "application/vnd.example.catalog.auth-tokens-request+json"
    const val PATH = "catalog-portal/services/api/authTokens"
}
