/*
 * Declares storage for the latest work-hour settings, which may be null, and a Long last-refresh
 * timestamp.
 */
package app.workhours.cache

import com.vmware.ws1.wha.model.WorkHourSettings

interface WorkHourCache {
    fun updateProfileData(workHourAccessProfile: WorkHourSettings?)

    fun getProfileData(): WorkHourSettings?

    fun updateLastRefreshTime(refreshTime: Long)

    fun getLastRefreshTime(): Long
}
