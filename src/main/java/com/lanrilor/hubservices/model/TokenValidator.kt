/*
 * Decides token validity: the token is non-null, its access and refresh strings are non-empty, and
 * its expiration is later than the current time in milliseconds.
 */
package com.lanrilor.hubservices.model

import android.text.TextUtils

object TokenValidator {
    private const val TAG = "HubServicesConfig"

    fun isTokenValid(token: HubServiceToken?): Boolean {
        return token != null
            && !TextUtils.isEmpty(token.accessToken)
            && !TextUtils.isEmpty(token.refreshToken)
            && System.currentTimeMillis() < token.expiration
    }
}
