package com.vmware.ws1.wha.worker

import com.vmware.ws1.wha.model.Actions
import com.vmware.ws1.wha.model.Configuration
import com.vmware.ws1.wha.model.DisplayFormat
import com.vmware.ws1.wha.model.Schedule
import com.vmware.ws1.wha.model.TimeWindow
import com.vmware.ws1.wha.model.TimeZone
import com.vmware.ws1.wha.model.WorkHourAccessAction
import com.vmware.ws1.wha.model.WorkHourPolicy
import com.vmware.ws1.wha.model.WorkHourSettings
import org.junit.Assert.assertEquals
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * The schedule policy rule the work-hour check rests on: of the policies whose time window is open
 * now, only those of the highest priority count, and their action applies when they agree.
 */
class WorkHoursAccessResolverTest {

    private val dateFormat = "yyyy-MM-dd"

    /** A UTC window open now (from an hour ago, three hours long, yesterday to tomorrow) or one that closed last year. */
    private fun window(category: String, openNow: Boolean): TimeWindow {
        val format = SimpleDateFormat(dateFormat).apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }
        val day = 24 * 3600 * 1000L
        val now = System.currentTimeMillis()
        val hour = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
        val schedule = if (openNow) {
            Schedule(format.format(Date(now - day)), format.format(Date(now + day)), "%02d:00".format((hour + 23) % 24), null, "03:00", null)
        } else {
            Schedule(format.format(Date(now - 400 * day)), format.format(Date(now - 365 * day)), "00:00", null, "00:00", null)
        }
        return TimeWindow(category, category, "", TimeZone.UTC, category, listOf(schedule))
    }

    private fun profile(policies: List<WorkHourPolicy>, windows: List<TimeWindow>) = WorkHourSettings(
        Configuration(true, Actions(WorkHourAccessAction.ALLOW), WorkHourPolicyType.SCHEDULE, DisplayFormat(dateFormat, "HH:mm")),
        policies, windows
    )

    @Test
    fun agreeingTopPoliciesDecideConflictingOnesFallBackAndLowerOnesAndClosedWindowsDoNotCount() {
        val resolver = WorkHoursAccessResolver()
        val open = listOf(window("night", true), window("weekend", true), window("holiday", true), window("past", false))

        // Two policies of the top priority, both open and both blocking (each parsed with its own Actions).
        val agreeing = profile(listOf(
            WorkHourPolicy("holiday", Actions(WorkHourAccessAction.ALLOW), 1),
            WorkHourPolicy("night", Actions(WorkHourAccessAction.BLOCK), 5),
            WorkHourPolicy("weekend", Actions(WorkHourAccessAction.BLOCK), 5),
        ), open)
        assertEquals(WorkHourAccessAction.BLOCK, resolver.resolveAccessAction(agreeing).appAccess)

        // Top policies that disagree give the configured default.
        val conflicting = profile(listOf(
            WorkHourPolicy("night", Actions(WorkHourAccessAction.BLOCK), 5),
            WorkHourPolicy("weekend", Actions(WorkHourAccessAction.ALLOW), 5),
        ), open)
        assertEquals(WorkHourAccessAction.ALLOW, resolver.resolveAccessAction(conflicting).appAccess)

        // A higher-priority policy whose window has closed does not hide an open lower one.
        val closedTop = profile(listOf(
            WorkHourPolicy("past", Actions(WorkHourAccessAction.ALLOW), 9),
            WorkHourPolicy("night", Actions(WorkHourAccessAction.BLOCK), 2),
        ), open)
        assertEquals(WorkHourAccessAction.BLOCK, resolver.resolveAccessAction(closedTop).appAccess)
    }
}
