/*
 * Decides whether the current moment in a named time zone falls inside an allowed window built
 * from optional date bounds, HHMM-encoded time-of-day bounds and Monday-first weekday numbers.
 * Times such as "09:30" become integers like 930, and dates are parsed into epoch milliseconds
 * with a caller-supplied pattern. isWithinAllowedWindow combines three independent checks, each
 * treating a null bound as unrestricted. resolveZoneId produces the zone ID string those checks
 * take.
 */
package app.workhours.util

import com.vmware.ws1.wha.model.TimeZone
import java.text.SimpleDateFormat
import java.util.Calendar

object TimeUtils {
    /**
     * Strips every colon and parses the rest, so "09:30" gives 930; empty or non-numeric input
     * yields null.
     */
    fun parseTime(time: String): Int? {
        return try {
            time.replace(":", "").toInt()
        } catch (e: NumberFormatException) {
            null
        }
    }

    fun now(): Long {
        return System.currentTimeMillis()
    }

    fun computeEndTime(startTime: String, durationTime: String): Int {
        // Unparseable values fall back to 0, and both being 0 defaults the end to 2359; otherwise
        // HHMM integers are added and a sum above 2400 wraps, e.g. 2200 + 300 = 2500 becomes 100.
        val start = parseTime(startTime) ?: 0
        val duration = parseTime(durationTime) ?: 0
        if (start == 0 && duration == 0) {
            return 2359
        }
        val result = start + duration
        return if (result > 2400) result - 2400 else result
    }

    /**
     * Reads the date in the given zone and adds one calendar day; a ParseException from the
     * formatter propagates, and an unknown zone ID falls back to GMT.
     */
    fun nextDayMillis(date: String, timeZone: String, dateFormat: String): Long {
        val cal = Calendar.getInstance(java.util.TimeZone.getTimeZone(timeZone))
        val sdf = SimpleDateFormat(dateFormat)
        sdf.timeZone = java.util.TimeZone.getTimeZone(timeZone)
        cal.time = sdf.parse(date)
        cal.add(Calendar.DAY_OF_YEAR, 1)
        return cal.timeInMillis
    }

    /**
     * Only the formatter's zone affects the result, since the calendar just carries the parsed
     * instant.
     */
    fun parseDateMillis(date: String, timeZone: String, dateFormat: String): Long {
        val cal = Calendar.getInstance()
        val sdf = SimpleDateFormat(dateFormat)
        sdf.timeZone = java.util.TimeZone.getTimeZone(timeZone)
        cal.time = sdf.parse(date)
        return cal.timeInMillis
    }

    private fun normalizeTime(time: Int): Int {
        // Out-of-range values are treated as midnight (0).
        return if (time >= 2400 || time < 0) 0 else time
    }

    fun isWithinAllowedWindow(
        fromDate: Long? = null,
        toDate: Long? = null,
        fromTime: Int? = null,
        toTime: Int? = null,
        weekDays: Collection<Int>? = null,
        timeZone: String
    ): Boolean {
        val dateWithinRange = isWithinDateRange(fromDate, toDate, timeZone)
        val timeWithinRange = isWithinTimeRange(fromTime, toTime, timeZone)
        val weekDaysWithinRange = isWithinWeekDays(weekDays, timeZone)
        // All three checks run, and the window passes only when every one does.
        return dateWithinRange && timeWithinRange && weekDaysWithinRange
    }

    /**
     * Bounds are exclusive: now must be strictly after fromDate and strictly before toDate;
     * comparisons are between instants, so the zone does not change the outcome.
     */
    fun isWithinDateRange(fromDate: Long?, toDate: Long?, timeZone: String): Boolean {
        val cal = Calendar.getInstance(java.util.TimeZone.getTimeZone(timeZone))
        if (fromDate == null && toDate == null) {
            return true
        } else if (fromDate == null) {
            val toDateCalendar = Calendar.getInstance(java.util.TimeZone.getTimeZone(timeZone))
            toDateCalendar.timeInMillis = toDate!!
            return cal.before(toDateCalendar)
        } else if (toDate == null) {
            val fromDateCalendar = Calendar.getInstance(java.util.TimeZone.getTimeZone(timeZone))
            fromDateCalendar.timeInMillis = fromDate
            return cal.after(fromDateCalendar)
        } else {
            val toDateCalendar = Calendar.getInstance(java.util.TimeZone.getTimeZone(timeZone))
            toDateCalendar.timeInMillis = toDate
            val fromDateCalendar = Calendar.getInstance(java.util.TimeZone.getTimeZone(timeZone))
            fromDateCalendar.timeInMillis = fromDate
            return cal.before(toDateCalendar) && cal.after(fromDateCalendar)
        }
    }

    fun isWithinWeekDays(weekDays: Collection<Int>?, timeZone: String): Boolean {
        val cal = Calendar.getInstance(java.util.TimeZone.getTimeZone(timeZone))
        if (weekDays == null) {
            return true
        }
        // Calendar.MONDAY = 2 ... Calendar.SUNDAY = 1
        // want it to be
        // MONDAY == 1 ... SUNDAY == 7
        val sanitizeDay = ((cal.get(Calendar.DAY_OF_WEEK) + 5) % 7) + 1
        return weekDays.contains(sanitizeDay)
    }

    fun isWithinTimeRange(fromTime: Int?, toTime: Int?, timeZone: String): Boolean {
        val rightNow = Calendar.getInstance(java.util.TimeZone.getTimeZone(timeZone))
        // Encodes the current wall-clock time as HHMM, e.g. 14:05 becomes 1405.
        val currentTime = 100 *
            rightNow[Calendar.HOUR_OF_DAY] + rightNow[Calendar.MINUTE]
        if (fromTime == null && toTime == null) {
            return true
        } else if (fromTime == null) {
            // One-sided bounds are strict on both sides.
            return currentTime < normalizeTime(toTime!!)
        } else if (toTime == null) {
            return currentTime > normalizeTime(fromTime)
        } else {
            val normFrom = normalizeTime(fromTime)
            val normTo = normalizeTime(toTime)
            // A start later than the end spans midnight: from 2200 to 600, both 2300 and 500 pass
            // while 1200 fails.
            return if (normFrom > normTo) {
                return !(currentTime < normFrom && currentTime >= normTo)
            } else {
                // Start is inclusive and end exclusive, so equal bounds never pass.
                return currentTime < normTo && currentTime >= normFrom
            }
        }
    }

    fun resolveZoneId(timeZone: TimeZone): String {
        // DEVICE and UNKNOWN both take the JVM default zone at call time, while UTC maps to the
        // literal "UTC".
        return when (timeZone) {
            TimeZone.DEVICE, TimeZone.UNKNOWN -> {
                // convert the current time zone into an identifer
                val currentTimeZone = java.util.TimeZone.getDefault()
                currentTimeZone.id
            }
            TimeZone.UTC -> "UTC"
        }
    }
}
