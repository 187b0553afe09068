/*
 * Weekdays a Schedule can list in supportedDays, plus an UNKNOWN value.
 */
package com.vmware.ws1.wha.model

public enum class TimeScheduleDay {
    UNKNOWN, MON, TUE, WED, THU, FRI, SAT, SUN
}
