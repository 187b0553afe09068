/*
 * Origins a time schedule can be tagged with, including an UNKNOWN value.
 */
package com.vmware.ws1.wha.model

public enum class TimeScheduleSource {
    UNKNOWN, UEM, HUB_SERVICES, UEM_SDK_PROFILE_CUSTOM_PAYLOAD
}
