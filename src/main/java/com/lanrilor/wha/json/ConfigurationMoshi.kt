/*
 * Lets Moshi read a JSON configuration object into a Configuration, binding each snake_case key to
 * a superclass constructor argument.
 */
package com.lanrilor.wha.json

import com.squareup.moshi.Json
import com.vmware.ws1.wha.model.Configuration
import com.vmware.ws1.wha.worker.WorkHourPolicyType

/**
 * The actions and metadata are also kept as this class's own properties, while isEnabled and
 * policyType are only passed to Configuration.
 */
class ConfigurationMoshi(
    @Json(name = "is_enabled") isEnabled: Boolean,
    @Json(name = "default_actions") val defaultActionsJson: WorkHourAccessActionSetJson,
    @Json(name = "time_schedule_source") policyType: WorkHourPolicyType,
    @Json(name = "metadata") val metadataJson: TimeScheduleMetadataJson
) : Configuration(isEnabled, defaultActionsJson, policyType, metadataJson)
