/*
 * Moshi binding for one schedule entry, passed unchanged to Schedule.
 */
package com.lanrilor.wha.json

import com.squareup.moshi.Json
import com.vmware.ws1.wha.model.Schedule
import com.vmware.ws1.wha.model.TimeScheduleDay

/**
 * Start and end dates are non-null, but start time, end time, duration and supported days are
 * nullable and may be absent.
 */
class TimeScheduleJson(
    @Json(name = "start_date") startDate: String,
    @Json(name = "end_date") endDate: String,
    @Json(name = "start_time") startTime: String?,
    @Json(name = "end_time") endTime: String?,
    @Json(name = "duration") duration: String?,
    @Json(name = "supported_days") supportedDays: List<TimeScheduleDay>?
) : Schedule(startDate, endDate, startTime, endTime, duration, supportedDays)
