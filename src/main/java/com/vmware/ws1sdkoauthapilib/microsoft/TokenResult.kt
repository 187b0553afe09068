/*
 * Holds an access token with its expiry time and optional device and user IDs.
 */
package com.vmware.ws1sdkoauthapilib.microsoft

import java.util.Date

public data class TokenResult(
    val accessToken: String,
    val expiresOn: Date,
    val deviceId: String?,
    val userId: String?
)
