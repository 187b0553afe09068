/*
 * Moshi adapter that maps TimeZone to "utc" or "device". Unrecognized or differently cased input
 * reads as UNKNOWN, and UNKNOWN is written as "unknown_timezone".
 */
package com.lanrilor.wha.json.adapters

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import com.vmware.ws1.wha.model.TimeZone

class TimeZoneAdapter {

    @ToJson
    fun toJson(type: TimeZone): String {
        return when (type) {
            TimeZone.UTC -> "utc"
            TimeZone.DEVICE -> "device"
            else -> "unknown_timezone"
        }
    }

    @FromJson
    fun fromJson(value: String) = when (value) {
        "utc" -> TimeZone.UTC
        "device" -> TimeZone.DEVICE
        else -> TimeZone.UNKNOWN
    }
}
