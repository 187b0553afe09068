package com.lanrilor.wha

import app.workhours.cache.WorkHourCache
import com.lanrilor.sdk.context.SDKContext
import com.google.gson.Gson
import com.vmware.ws1.wha.model.WorkHourSettings
import org.koin.java.KoinJavaComponent

/**
 * A delegate to store config locally.
 */
class ConfigStorageImpl : WorkHourCache {
    /**
     * Returns the last refresh time of
     * profile data.
     */
    override fun getLastRefreshTime(): Long {
        // Returns 0 when no refresh time has been stored, so callers see "never refreshed" as
        // epoch zero.
        return KoinJavaComponent.get(SDKContext::class.java)
            .consolePreferences
            .getLong("refreshTime", 0L)
    }

    /**
     * Returns stored profile data
     */
    override fun getProfileData(): WorkHourSettings? {
        // The profile is kept as a Gson JSON string under "workHourAccessProfile"; it must be
        // written and read with the same key.
        val profileString = KoinJavaComponent.get(SDKContext::class.java)
            .consolePreferences
            .getString("workHourAccessProfile", null)
        // A missing entry yields null rather than an empty profile.
        return if (profileString != null)
            Gson()
                .fromJson(profileString.toString(), WorkHourSettings::class.java) else null
    }

    /**
     * Update the storage with
     * the last refresh time
     *
     * @param refreshTime is the update time in long
     */
    override fun updateLastRefreshTime(refreshTime: Long) {
        // apply() writes asynchronously, so an immediate read in another process may still see the
        // old value.
        KoinJavaComponent.get(SDKContext::class.java)
            .consolePreferences
            .edit()
            .putLong("refreshTime", refreshTime)
            .apply()
    }

    /**
     * Update the storage with
     * the last Profile Configs
     *
     * @param workHourAccessProfile is the last stored Profile
     */
    override fun updateProfileData(workHourAccessProfile: WorkHourSettings?) {
        // Passing null stores the JSON text "null", which parses back to a null profile.
        KoinJavaComponent.get(SDKContext::class.java).consolePreferences
            .edit()
            .putString(
                "workHourAccessProfile",
                Gson().toJson(workHourAccessProfile)
            )
            .apply()
    }
}
