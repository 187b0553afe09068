/*
 * Stores a WorkingStatus as two entries in the SDK context's default preferences: the enum name
 * and the expiration. get rebuilds a WorkingStatus from these two entries, persist writes both in
 * one edit, and clear removes both.
 */
package com.lanrilor.wha.workingstatus.cache

import com.lanrilor.sdk.context.SDKContext
import com.lanrilor.wha.workingstatus.Status
import com.lanrilor.wha.workingstatus.StatusCache
import com.lanrilor.wha.workingstatus.WorkingStatus

private const val KEY_STATUS = "workHourAccessWorkingStatus"
private const val KEY_EXPIRATION = "workHourAccessWorkingStatusExpiration"

/**
 * Keeps the user's working status in the SDK context's secure default preferences.
 */
class SecuredStatusCache(private val sdkContext: SDKContext) : StatusCache {

    override fun get(): WorkingStatus? {
        val preferences = sdkContext.getDefaultPreferences()
        // With no stored name there is no cache. A stored name with no expiration gives 0, and a
        // name that matches no Status makes valueOf throw IllegalArgumentException.
        val status = preferences.getString(KEY_STATUS, null) ?: return null
        return WorkingStatus(Status.valueOf(status), preferences.getLong(KEY_EXPIRATION, 0L))
    }

    /**
     * apply writes in the background, so a failed write is never reported to the caller.
     */
    override fun persist(status: WorkingStatus) {
        sdkContext.getDefaultPreferences().edit()
            .putString(KEY_STATUS, status.status.name)
            .putLong(KEY_EXPIRATION, status.expiration)
            .apply()
    }

    override fun clear() {
        sdkContext.getDefaultPreferences().edit().remove(KEY_STATUS).remove(KEY_EXPIRATION).apply()
    }
}
