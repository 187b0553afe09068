/*
 * Moshi adapter that converts TimeScheduleDay values to and from lowercase three-letter day names.
 * Moshi calls the annotated methods once this object is registered with its builder.
 */
package com.lanrilor.wha.json.adapters

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import com.vmware.ws1.wha.model.TimeScheduleDay

class TimeScheduleDayAdapter {

    @ToJson
    fun toJson(type: TimeScheduleDay): String {
        return when (type) {
            TimeScheduleDay.SUN -> "sun"
            TimeScheduleDay.MON -> "mon"
            TimeScheduleDay.TUE -> "tue"
            TimeScheduleDay.WED -> "wed"
            TimeScheduleDay.THU -> "thu"
            TimeScheduleDay.FRI -> "fri"
            TimeScheduleDay.SAT -> "sat"
            else -> "unknown_day"
        }
    }

    /**
     * Matching is exact and case-sensitive, so "Sun" or any unlisted string becomes UNKNOWN
     * instead of failing. UNKNOWN is written as "unknown_day", which reads back as UNKNOWN through
     * this fallback.
     */
    @FromJson
    fun fromJson(value: String) = when (value) {
        "sun" -> TimeScheduleDay.SUN
        "mon" -> TimeScheduleDay.MON
        "tue" -> TimeScheduleDay.TUE
        "wed" -> TimeScheduleDay.WED
        "thu" -> TimeScheduleDay.THU
        "fri" -> TimeScheduleDay.FRI
        "sat" -> TimeScheduleDay.SAT
        else -> TimeScheduleDay.UNKNOWN
    }
}
