/*
 * Turns yyyy-MM-dd stamps into epoch milliseconds and wraps the system clock.
 */
package app.workhours.schedule

import java.text.SimpleDateFormat

/**
 * Holder for util functions for dates.
 */
object DateUtils {

  fun parseDateStamp(dateStamp: String?): Long? {
    if (dateStamp == null) {
      return null
    }
    val simpleDataFormatDateTime = SimpleDateFormat("yyyy-MM-dd")
    // The result is midnight in the default time zone; a malformed stamp makes parse throw
    // ParseException.
    return simpleDataFormatDateTime.parse(dateStamp).time
  }

  fun currentTimeMillis(): Long {
    return System.currentTimeMillis()
  }
}
