/*
 * Log tag and preference key that DefaultTokenStorage uses to store the token.
 */
package com.lanrilor.hubservices.uem

internal const val logTag = "DefaultStorageProvider"
internal const val tokenPrefKey = "hub_service_client_token_pref_key"
