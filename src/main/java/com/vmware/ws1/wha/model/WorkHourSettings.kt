/*
 * Bundles a Configuration with nullable lists of policies and time windows.
 */
package com.vmware.ws1.wha.model

public open class WorkHourSettings(
        public val configuration: Configuration,
        public val policies : List<WorkHourPolicy>?,
        public val timeWindows: List<TimeWindow>?
)
