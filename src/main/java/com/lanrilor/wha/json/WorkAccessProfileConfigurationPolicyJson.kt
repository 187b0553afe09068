/*
 * Moshi binding for one policy in the profile.
 */
package com.lanrilor.wha.json

import com.squareup.moshi.Json
import com.vmware.ws1.wha.model.WorkHourPolicy

/**
 * Scheduled actions are kept as a typed property, while category and priority only reach
 * WorkHourPolicy.
 */
class WorkAccessProfileConfigurationPolicyJson(
    category: String,
    @Json(name = "scheduled_actions") val scheduledActionsJson: WorkHourAccessActionSetJson,
    priority: Int
) : WorkHourPolicy(category, scheduledActionsJson, priority)
