/*
 * Immutable pair of an action's identifier and its action type.
 */
package com.lanrilor.core.compliance.policymodel

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Action(
    val action_uuid: String,
    val action_type: ActionType
)
