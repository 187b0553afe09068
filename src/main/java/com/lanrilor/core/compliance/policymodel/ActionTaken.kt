/*
 * Links an action identifier with the action type actually taken.
 */
package com.lanrilor.core.compliance.policymodel

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ActionTaken(
    val action_uuid: String,
    val action: ActionType
)
