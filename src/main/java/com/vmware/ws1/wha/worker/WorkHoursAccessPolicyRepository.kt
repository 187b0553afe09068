/*
 * Serves the worker's work-hour settings and fetches fresh ones from the provider once the last
 * refresh is more than fifteen minutes old. The settings and the refresh time are kept both in
 * fields and in WorkHourCache, so a new instance resumes from the cached values.
 */
package com.vmware.ws1.wha.worker

import app.workhours.cache.WorkHourCache
import app.workhours.util.TimeUtils
import com.vmware.ws1.wha.model.WorkHourSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class WorkHoursAccessPolicyRepository(private val workHoursAccessProvider: WorkHoursAccessProvider, private val configStorage: WorkHourCache) {

    private var profile: WorkHourSettings? = null

    private var lastRefreshTime: Long? = null

    private val refreshIntervalMillis = 15*60*1000L // 15m

    suspend fun getWorkHourAccessProfile(): WorkHourSettings? {
        lastRefreshTime = lastRefreshTime ?: configStorage.getLastRefreshTime()
        if (TimeUtils.now() - refreshIntervalMillis > lastRefreshTime!!) {
            // Waits until the refresh has run on the given dispatcher
            withContext(Dispatchers.Default) {
                refreshProfile()
            }
        }
        // If no refresh has run in this instance, the cached settings are returned.
        return profile ?: configStorage.getProfileData()
    }

    fun refreshProfile() {
        profile = workHoursAccessProvider.fetchWorkerSchedule()
        configStorage.updateProfileData(profile)
        lastRefreshTime = (TimeUtils.now())
        configStorage.updateLastRefreshTime(lastRefreshTime!!)
    }
}
