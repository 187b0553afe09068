/*
 * Decides whether the current moment, in the default time zone, passes three filters: an
 * epoch-millisecond date window, an HHMM clock window and a set of Monday-based weekday numbers.
 * isAccessAllowed requires all three to pass, and a null bound or null collection leaves that
 * filter open.
 */
package app.workhours.schedule

import java.util.Calendar
import java.util.TimeZone

/**
 * Helper for access checking in specified date time.
 */
object WorkHoursChecker {
  /**
   * Every argument defaults to null, so a call with no arguments returns true.
   */
  fun isAccessAllowed(
    fromDate: Long? = null,
    toDate: Long? = null,
    fromTime: Int? = null,
    toTime: Int? = null,
    weekDays: Collection<Int?>? = null,
  ): Boolean {
    val withinDateRange = isWithinDateRange(fromDate, toDate)
    val withinTimeRange = isWithinTimeRange(fromTime, toTime)
    val withinWeekDays = isWithinWeekDays(weekDays)
    return withinDateRange &&
      withinTimeRange && withinWeekDays
  }

  fun isWithinDateRange(fromDate: Long?, toDate: Long?): Boolean {
    val currentTimeMillis = System.currentTimeMillis()
    if (fromDate == null && toDate == null) return true
    if (fromDate == null) {
      if (toDate == null) throw NullPointerException()
      return currentTimeMillis < toDate
    }
    // Both bounds are exclusive: now must be strictly after fromDate and strictly before toDate.
    return if (toDate == null) {
      fromDate < currentTimeMillis
    } else !(currentTimeMillis >= toDate || fromDate >= currentTimeMillis)
  }

  fun isWithinWeekDays(weekDays: Collection<Int?>?): Boolean {
    // Calendar numbers Sunday as 1, so Sunday gives (1 + 5) % 7 + 1 = 7 and Monday gives (2 + 5) %
    // 7 + 1 = 1.
    val today = Calendar.getInstance(TimeZone.getDefault())
    // Monday-based day number from 1 to 7
    return (
      weekDays == null ||
        weekDays.contains(
          ((
            (today[Calendar.DAY_OF_WEEK] + 5) %
              7
          ) + 1),
        )
      )
  }

  /**
   * Times are HHMM integers compared with hour * 100 + minute, so 14:05 becomes 1405; every bound
   * is exclusive.
   */
  fun isWithinTimeRange(fromTime: Int?, toTime: Int?): Boolean {
    val today = Calendar.getInstance(TimeZone.getDefault())
    if (fromTime == null && toTime == null) return true
    if (fromTime == null) {
      if (toTime == null) throw NullPointerException()
      val normalizedToTime = normalizeTime(toTime)
      return today[Calendar.HOUR_OF_DAY] * 100 + today[Calendar.MINUTE] < normalizedToTime
    }
    if (toTime == null) {
      val normalizedFromTime = normalizeTime(fromTime)
      return today[Calendar.HOUR_OF_DAY] * 100 + today[Calendar.MINUTE] > normalizedFromTime
    }

    // related section from 0400 to 1400 or for night time from 2300 to 0500
    val normalizedFromTime = normalizeTime(fromTime)
    val normalizedToTime = normalizeTime(toTime)
    if (normalizedFromTime > normalizedToTime) {
      val beforeFromTime =
        (
          today[Calendar.HOUR_OF_DAY] * 100 +
            today[Calendar.MINUTE]
          ) < normalizedFromTime
      val afterToTime =
        (
          today[Calendar.HOUR_OF_DAY] * 100 +
            today[Calendar.MINUTE]
          ) > normalizedToTime
      // Rejects only times strictly between toTime and fromTime; for 2300 to 0500 at 1200, both
      // checks are true, so the result is false.
      return !(beforeFromTime && afterToTime)
    } else {
      val beforeToTime =
        (
          today[Calendar.HOUR_OF_DAY] * 100 +
            today[Calendar.MINUTE]
          ) < normalizedToTime
      val afterFromTime =
        (
          today[Calendar.HOUR_OF_DAY] * 100 +
            today[Calendar.MINUTE]
          ) > normalizedFromTime
      // For 0400 to 1400, 04:00 exactly is rejected, and equal bounds reject every time.
      return (beforeToTime && afterFromTime)
    }
  }

  private fun normalizeTime(time: Int): Int {
    // Out-of-range values such as 2400 or -5 become 0, which is midnight.
    return if (time >= 2400 || time < 0) 0 else time
  }
}
