/*
 * Top-level Moshi binding for a work-hour access profile.
 */
package com.lanrilor.wha.json

import com.squareup.moshi.Json
import com.vmware.ws1.wha.model.WorkHourSettings

/**
 * Configuration is required, while policies and timeWindows are nullable; unlike the other keys,
 * timeWindows is camelCase.
 */
class WorkHourAccessProfileJson constructor(
    @Json(name = "configuration") val configurationJson: ConfigurationMoshi,
    @Json(name = "policies") val policiesJson: List<WorkAccessProfileConfigurationPolicyJson>?,
    @Json(name = "timeWindows") val timeWindowsJson: List<TimeWindowJson>?
) : WorkHourSettings(configurationJson, policiesJson, timeWindowsJson)
