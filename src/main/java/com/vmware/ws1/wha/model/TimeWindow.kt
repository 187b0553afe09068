package com.vmware.ws1.wha.model

/**
 * The category field is the same string that WorkHourPolicy.category carries.
 */
public open class TimeWindow (
        public val identifier: String,
        public val name: String,
        public val description: String,
        public val timezone: TimeZone,
        public val category: String,
        public val schedules: List<Schedule>
)
