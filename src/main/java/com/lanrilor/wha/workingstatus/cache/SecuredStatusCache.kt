package com.lanrilor.wha.workingstatus.cache

import com.lanrilor.sdk.context.SDKContext
import com.lanrilor.wha.workingstatus.Status
import com.lanrilor.wha.workingstatus.StatusCache
import com.lanrilor.wha.workingstatus.WorkingStatus

/**
 * Keeps the user's working status in the SDK's app preferences (the SDK's secured store).
 */
class SecuredStatusCache(private val sdkContext: SDKContext) : StatusCache {

    override fun get(): WorkingStatus? {
        val preferences = sdkContext.appPreferences
        val status = preferences.getString(KEY_STATUS, null) ?: return null
        return WorkingStatus(Status.valueOf(status), preferences.getLong(KEY_EXPIRATION, 0L))
    }

    override fun persist(status: WorkingStatus) {
        sdkContext.appPreferences.edit()
            .putString(KEY_STATUS, status.status.name)
            .putLong(KEY_EXPIRATION, status.expiration)
            .apply()
    }

    override fun clear() {
        sdkContext.appPreferences.edit().remove(KEY_STATUS).remove(KEY_EXPIRATION).apply()
    }

    private companion object {
        const val KEY_STATUS = "working_status"
        const val KEY_EXPIRATION = "working_status_expiration"
    }
}
