/*
 * Decides which app-access actions apply now from a work-hour settings profile. A disabled
 * configuration allows everything. Otherwise policies are sorted by descending priority, and those
 * that match an active schedule and share the priority of the first match are kept. Their
 * scheduled actions are deduplicated by appAccess, and a single remaining outcome is used; in
 * every other case the configuration's default actions apply.
 */
package com.vmware.ws1.wha.worker

import app.workhours.util.TimeUtils
import com.vmware.ws1.wha.model.Actions
import com.vmware.ws1.wha.model.Schedule
import com.vmware.ws1.wha.model.TimeWindow
import com.vmware.ws1.wha.model.WorkHourAccessAction
import com.vmware.ws1.wha.model.WorkHourPolicy
import com.vmware.ws1.wha.model.WorkHourSettings

internal class WorkHoursAccessResolver {

    /**
     * Validity runs from startDate to the day after endDate. The daily window starts at startTime
     * and lasts for duration, both defaulting to 00:00, and supportedDays are turned into
     * ordinals.
     */
    private fun isScheduleActive(schedule: Schedule, timeZone: String, dateFormat: String): Boolean {
        val validFrom = TimeUtils.parseDateMillis(schedule.startDate, timeZone, dateFormat)
        val validUntil = TimeUtils.nextDayMillis(schedule.endDate, timeZone, dateFormat)
        val startTimeTriggerTime = TimeUtils.parseTime(schedule.startTime ?: "00:00")
        val endTimeTriggerTime = TimeUtils.computeEndTime(schedule.startTime ?: "00:00", schedule.duration ?: "00:00")
        val daysOfWeek = schedule.supportedDays?.map { it.ordinal }
        return TimeUtils.isWithinAllowedWindow(validFrom, validUntil, startTimeTriggerTime, endTimeTriggerTime, daysOfWeek, timeZone)
    }

    private fun matchesTimeWindow(policy: WorkHourPolicy, timeWindow: List<TimeWindow>?, dateFormat: String): Boolean {
        if (timeWindow == null) {
            return false
        }
        return timeWindow
            .filter { window -> window.category == policy.category }
            .any {
                it.schedules.any { schedule ->
                    isScheduleActive(schedule, TimeUtils.resolveZoneId(it.timezone), dateFormat)
                }
            }
    }

    fun resolveAccessAction(workHourAccessProfile: WorkHourSettings): Actions {
        // If we get a global policy disabled, everything is allowed
        if (!workHourAccessProfile.configuration.isEnabled) {
            return Actions(WorkHourAccessAction.ALLOW)
        }
        val dateFormat = workHourAccessProfile.configuration.metadata.dateFormat
        val resolvedActions = workHourAccessProfile
            .policies
            ?.sortedWith(PolicyPriorityComparator())
            ?.fold(mutableListOf<WorkHourPolicy>()) { acc, policy ->
                when {
                    // Example: with priorities 5, 5, 3 and the first 5 matching, the second 5 is
                    // still tested but the 3 is skipped.
                    acc.isNotEmpty() && policy.priority < acc.last().priority -> acc
                    matchesTimeWindow(policy, workHourAccessProfile.timeWindows, dateFormat) -> acc.apply { add(policy) }
                    else -> acc
                }
            }
            ?.map { it.scheduledActions }
            ?.distinctBy { it.appAccess }

        // Two matches with different appAccess leave two entries, so the defaults are returned.
        return if (!resolvedActions.isNullOrEmpty() && resolvedActions.size == 1) resolvedActions.first() else workHourAccessProfile.configuration.defaultActions
    }
}
