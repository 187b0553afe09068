/*
 * Names the kinds of work-hour policy: UNKNOWN, CLOCK_IN and SCHEDULE.
 */
package com.vmware.ws1.wha.worker

public enum class WorkHourPolicyType {UNKNOWN, CLOCK_IN, SCHEDULE}
