/*
 * Keeps one HubServiceToken as a JSON string under a single key in the SDK's default shared
 * preferences. It parses the token back when asked and removes it on clear.
 */
package com.lanrilor.hubservices.uem

import android.content.SharedPreferences
import com.lanrilor.hubservices.TokenHolder
import com.lanrilor.hubservices.model.HubServiceToken
import com.lanrilor.sdk.context.SDKContext
import com.lanrilor.util.LanriLorLog
import com.google.gson.Gson

class DefaultTokenStorage(private val sdkContext: SDKContext, private val gson: Gson = Gson()) : TokenHolder {

    private fun getPreferences(): SharedPreferences = sdkContext.defaultPreferences

    override fun clear() {
        getPreferences().edit().remove(tokenPrefKey).apply()
    }

    /**
     * A missing stored value or an empty one gives null rather than a parsed token.
     */
    override fun getToken(): HubServiceToken? = getPreferences().getString(tokenPrefKey, "")?.run {
        if (isNotEmpty()) {
            gson.fromJson(this, HubServiceToken::class.java)
        } else {
            null
        }
    }

    override fun setToken(token: HubServiceToken) {
        LanriLorLog.debug(logTag, "persistToken() called")
        getPreferences().edit().run {
            putString(tokenPrefKey, gson.toJson(token))
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a later getToken already sees the new token.
            apply()
        }
    }

}
