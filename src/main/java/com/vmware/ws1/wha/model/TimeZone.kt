/*
 * Time zone choices for a TimeWindow: unknown, the device's zone, or UTC.
 */
package com.vmware.ws1.wha.model

public enum class TimeZone {
    UNKNOWN, DEVICE, UTC
}
