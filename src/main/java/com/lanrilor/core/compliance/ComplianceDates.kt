package com.lanrilor.core.compliance

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Dates in policy rule values: an ISO 8601 date-time or a plain yyyy-MM-dd date.
 */
object ComplianceDates {

    private val patterns = listOf("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd")

    /** The date the text holds, or null when it matches none of the patterns. */
    @JvmStatic
    fun parse(value: String?): Date? {
        if (value.isNullOrBlank()) return null
        for (pattern in patterns) {
            try {
                return SimpleDateFormat(pattern, Locale.US).parse(value)
            } catch (e: ParseException) {
                // try the next pattern
            }
        }
        return null
    }
}
