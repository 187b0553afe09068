/*
 * Moshi binding for one named time window and its schedules.
 */
package com.lanrilor.wha.json

import com.squareup.moshi.Json
import com.vmware.ws1.wha.model.TimeWindow
import com.vmware.ws1.wha.model.TimeZone

/**
 * Only schedules has an explicit key and is kept as a typed list; the other arguments go straight
 * to TimeWindow.
 */
class TimeWindowJson(
    identifier: String,
    name: String,
    description: String,
    timezone: TimeZone,
    category: String,
    @Json(name = "schedules") val schedulesJson: List<TimeScheduleJson>
) : TimeWindow(identifier, name, description, timezone, category, schedulesJson)
