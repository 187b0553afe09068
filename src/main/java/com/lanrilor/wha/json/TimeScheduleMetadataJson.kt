/*
 * Moshi binding that reads display formats into DisplayFormat.
 */
package com.lanrilor.wha.json

import com.squareup.moshi.Json
import com.vmware.ws1.wha.model.DisplayFormat

/**
 * Both formats are non-null strings.
 */
class TimeScheduleMetadataJson(
    @Json(name = "date_format") dateFormat: String,
    @Json(name = "time_format") timeFormat: String
) : DisplayFormat(dateFormat, timeFormat)
