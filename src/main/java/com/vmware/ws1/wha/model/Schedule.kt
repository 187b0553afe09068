/*
 * One schedule entry: required start and end dates, plus optional start time, end time, duration
 * and weekdays.
 */
package com.vmware.ws1.wha.model

public open class Schedule (
        public val startDate: String,
        public val endDate: String,
        public val startTime: String?,
        public val endTime: String?,
        public val duration: String?,
        public val supportedDays: List<TimeScheduleDay>?
)
